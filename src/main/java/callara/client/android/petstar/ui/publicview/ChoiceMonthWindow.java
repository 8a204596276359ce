/*
 * Lets the user pick a year and month. Year rows run from the instance's minimum to maximum scroll
 * year, and each year has months 1 to 12. The done handler turns picker indexes back into a year
 * and month and rejects the pick with a toast if it is in the future (when a future tip was given)
 * or beyond the optional maximum or minimum bound; otherwise it reports to the listener and
 * closes. The label lists are static and rebuilt only when the range changes. The initial
 * selection and the dim background are applied 100 ms after showing.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.picker.CharacterPickerView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 年月份
 */
public class ChoiceMonthWindow {
    private Context mContext;
    private View mContentView;
    private PopupWindow mPopupWindow;
    private CharacterPickerView mCommonPicker;
    private OnChoiceMonthListener mOnChoiceMonthListener;

    /**
     * Static, so every instance shares them. They are rebuilt whenever an instance with a
     * different scroll range is shown, and reused otherwise.
     */
    private static List<String> sYearItems = new ArrayList<String>();
    private static List<List<String>> sMonthItems = new ArrayList<List<String>>();

    /**
     * A bound is active only when both its year and month are above 0; the 0 defaults turn both
     * bounds off.
     */
    private int mMaxYear = 0;
    private int mMaxMonth = 0;
    private int mMinYear = 0;
    private int mMinMonth = 0;
    /**
     * These are the fallback selection, used when show() gets a year or month outside the scroll
     * range.
     */
    private int mCurrentYear = 1990;
    private int mCurrentMonth = 1;

    private String mChoiceMaxDateTipString;
    private String mChoiceMinDateTipString;
    /**
     * When this is null the future-date check is skipped.
     */
    private String mChoiceFutureTimeTipString;

    /**
     * The default scroll range, giving 201 year rows starting at 1900.
     */
    public static final int MAX_YEAR = 2100;
    public static final int MIN_YEAR = 1900;
    private int mMinScrollYear;
    private int mMaxScrollYear;
    private static final int MAX_MONTH = 12;
    private static final int MIN_MONTH = 1;

    public ChoiceMonthWindow(Context context) {
        this(context, null, MAX_YEAR, MIN_YEAR);
    }

    public ChoiceMonthWindow(Context context, String choiceFutureTimeTipString) {
        this(context, choiceFutureTimeTipString, MAX_YEAR, MIN_YEAR);
    }

    public ChoiceMonthWindow(Context context, String choiceFutureTimeTipString, int maxScrollYear, int minScrollYear) {
        this.mContext = context;
        this.mMaxScrollYear = maxScrollYear;
        this.mMinScrollYear = minScrollYear;
        this.mChoiceFutureTimeTipString = choiceFutureTimeTipString;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_day_window, null);
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceMonthWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceMonthWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                int[] optionsCurrentItems = mCommonPicker.getCurrentItems();
                // The year row is offset by the scroll minimum, so row 120 with a minimum of 1900
                // gives 2020. Months are 1-based.
                int year = optionsCurrentItems[0] + mMinScrollYear;
                int month = optionsCurrentItems[1] + 1;

                long time = System.currentTimeMillis();
                int currentYear = TimeUtils.getYear(time);
                int currentMonth = TimeUtils.getMonth(time);

                // The future check runs first, so its toast wins when several rules are broken.
                if (mChoiceFutureTimeTipString != null && (year > currentYear || year == currentYear && month > currentMonth)) {
                    ToastUtils.show(BaseApplication.app, mChoiceFutureTimeTipString);
                } else if (mMaxYear > 0 && mMaxMonth > 0 && (year > mMaxYear
                        || year == mMaxYear && month > mMaxMonth
                        || year == mMaxYear && mMaxMonth == month)) {
                    // The maximum itself is rejected: with a maximum of 2020/5, the picks 2020/5
                    // and 2021/1 are refused and 2020/4 is accepted.
                    ToastUtils.show(BaseApplication.app, mChoiceMaxDateTipString);
                } else if (mMinYear > 0 && mMinMonth > 0 && (year < mMinYear
                        || year == mMinYear && month < mMinMonth
                        || year == mMinYear && mMinMonth == month)) {
                    // The minimum is also exclusive: with a minimum of 2000/3, the picks 2000/3
                    // and 1999/12 are refused.
                    ToastUtils.show(BaseApplication.app, mChoiceMinDateTipString);
                } else {
                    // The window closes only on an accepted pick; a rejected pick leaves it open
                    // for another choice.
                    if (mOnChoiceMonthListener != null) {
                        mOnChoiceMonthListener.onChoice(ChoiceMonthWindow.this, year, month);
                    }
                    ChoiceMonthWindow.this.dismiss();
                }

            }
        });
    }

    /**
     * 设置最大日期
     */
    public void setMaxDate(int maxYear, int maxMonth, String choiceMaxDateTipString) {
        // Passing 0 for either value turns the maximum bound off.
        mMaxYear = maxYear;
        mMaxMonth = maxMonth;
        this.mChoiceMaxDateTipString = choiceMaxDateTipString;
    }

    /**
     * 设置最小日期
     */
    public void setMinDate(int maxYear, int maxMonth, String choiceMinDateTipString) {
        // Stores the minimum bound; passing 0 for either value turns it off.
        mMinYear = maxYear;
        mMinMonth = maxMonth;
        this.mChoiceMinDateTipString = choiceMinDateTipString;
    }

    public void setOnChoiceMonthListener(OnChoiceMonthListener onChoiceMonthListener) {
        this.mOnChoiceMonthListener = onChoiceMonthListener;
    }

    public void show(View parent, int currentYear, int currentMonth) {
        // Built when empty or when this instance's scroll range differs from the one they hold.
        if (sYearItems.isEmpty() || sMonthItems.isEmpty()
                || !sYearItems.get(0).equals(String.valueOf(mMinScrollYear))
                || sYearItems.size() != mMaxScrollYear - mMinScrollYear + 1) {
            // New lists are assigned instead of clearing the old ones, so lists already handed to
            // a picker stay as they were.
            sYearItems = new ArrayList<String>();
            sMonthItems = new ArrayList<List<String>>();
            for (int year = mMinScrollYear; year <= mMaxScrollYear; year++) {
                sYearItems.add(String.valueOf(year));
                List<String> monthItemTemp = new ArrayList<String>();
                List<String> dayItemTemp = new ArrayList<String>();

                for (int month = MIN_MONTH; month <= MAX_MONTH; month++) {
                    monthItemTemp.add(String.valueOf(month));
                }
                sMonthItems.add(monthItemTemp);
            }
        }
        mCommonPicker.setPicker(sYearItems, sMonthItems);
        // Out-of-range arguments keep the previous fallback; for example show(parent, 0, 0)
        // selects 1990/1 on a fresh instance.
        if (currentYear >= mMinScrollYear && currentYear <= mMaxScrollYear && currentMonth >= MIN_MONTH && currentMonth <= MAX_MONTH) {
            mCurrentYear = currentYear;
            mCurrentMonth = currentMonth;
        }

        mContentView.setBackgroundColor(Color.TRANSPARENT);
        try {
            mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
            // Both the dim and the selection wait 100 ms. The selection reads mCurrentYear and
            // mCurrentMonth when it runs.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContentView.setBackgroundColor(0x33000000);
                    Calendar cal = Calendar.getInstance();
                    cal.set(currentYear, currentMonth - 1, 1);
                    // For 2020/3 with a minimum of 1900 this selects rows (120, 2).
                    mCommonPicker.setSelectOptions(mCurrentYear - mMinScrollYear, mCurrentMonth - 1);
                }
            }, 100);

        } catch (Exception e) {

        }
    }

    public void dismiss() {
        try {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
                // Unlike the show path, this closes at once with no delay.
                mPopupWindow.dismiss();
            }
        } catch (Exception e) {

        }
    }

    public interface OnChoiceMonthListener {

        /**
         * year is an actual year and month is 1 to 12.
         */
        void onChoice(ChoiceMonthWindow window, int year, int month);

    }
}
