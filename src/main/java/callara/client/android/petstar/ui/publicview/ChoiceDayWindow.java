package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import java.util.Calendar;

/**
 * 年月日: a pop-up date picker. A chosen date is refused with a toast when it lies in the future
 * (if a future tip was given), after the max date or before the min date; otherwise it is reported
 * (month 1..12) and the window closes.
 */
public class ChoiceDayWindow {

    public static final int MAX_YEAR = 2100;
    public static final int MIN_YEAR = 1900;

    private final View mContentView;
    private final PopupWindow mPopupWindow;
    private final DatePicker mDatePicker;
    private OnChoiceDayListener mOnChoiceDayListener;

    private final String mChoiceFutureTimeTipString;
    private String mChoiceMaxDateTipString;
    private String mChoiceMinDateTipString;
    /**
     * yyyymmdd of the limits, 0 when not set.
     */
    private int mMaxDate;
    private int mMinDate;

    public ChoiceDayWindow(Context context) {
        this(context, null, MAX_YEAR, MIN_YEAR);
    }

    public ChoiceDayWindow(Context context, String choiceFutureTimeTipString) {
        this(context, choiceFutureTimeTipString, MAX_YEAR, MIN_YEAR);
    }

    public ChoiceDayWindow(Context context, String choiceFutureTimeTipString, int maxScrollYear, int minScrollYear) {
        mChoiceFutureTimeTipString = choiceFutureTimeTipString;
        mContentView = LayoutInflater.from(context).inflate(R.layout.choice_date_window, null);
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mDatePicker = (DatePicker) mContentView.findViewById(R.id.date_picker);
        Calendar calendar = Calendar.getInstance();
        calendar.set(minScrollYear, Calendar.JANUARY, 1, 0, 0, 0);
        mDatePicker.setMinDate(calendar.getTimeInMillis());
        calendar.set(maxScrollYear, Calendar.DECEMBER, 31, 23, 59, 59);
        mDatePicker.setMaxDate(calendar.getTimeInMillis());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                dismiss();
            }
        });
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                dismiss();
            }
        });
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onDone();
            }
        });
    }

    private void onDone() {
        int year = mDatePicker.getYear();
        int month = mDatePicker.getMonth() + 1;
        int day = mDatePicker.getDayOfMonth();
        int date = toDate(year, month, day);
        long now = System.currentTimeMillis();
        int today = toDate(TimeUtils.getYear(now), TimeUtils.getMonth(now), TimeUtils.getDay(now));
        if (mChoiceFutureTimeTipString != null && date > today) {
            ToastUtils.show(BaseApplication.app, mChoiceFutureTimeTipString);
        } else if (mMaxDate > 0 && date > mMaxDate) {
            ToastUtils.show(BaseApplication.app, mChoiceMaxDateTipString);
        } else if (mMinDate > 0 && date < mMinDate) {
            ToastUtils.show(BaseApplication.app, mChoiceMinDateTipString);
        } else {
            if (mOnChoiceDayListener != null) {
                mOnChoiceDayListener.onChoice(this, year, month, day);
            }
            dismiss();
        }
    }

    private static int toDate(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    /**
     * 设置最大日期 (month 1..12)
     */
    public void setMaxDate(int maxYear, int maxMonth, int maxDay, String choiceMaxDateTipString) {
        mMaxDate = toDate(maxYear, maxMonth, maxDay);
        mChoiceMaxDateTipString = choiceMaxDateTipString;
    }

    /**
     * 设置最小日期 (month 1..12)
     */
    public void setMinDate(int minYear, int minMonth, int minDay, String choiceMinDateTipString) {
        mMinDate = toDate(minYear, minMonth, minDay);
        mChoiceMinDateTipString = choiceMinDateTipString;
    }

    public void setOnChoiceDayListener(OnChoiceDayListener onChoiceDayListener) {
        mOnChoiceDayListener = onChoiceDayListener;
    }

    /**
     * Opens the window over parent's window with the given date (month 1..12) selected.
     */
    public void show(View parent, int currentYear, int currentMonth, int currentDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(currentYear, currentMonth - 1, currentDay);
        if (calendar.getTimeInMillis() >= mDatePicker.getMinDate() && calendar.getTimeInMillis() <= mDatePicker.getMaxDate()) {
            mDatePicker.updateDate(currentYear, currentMonth - 1, currentDay);
        }
        mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mContentView.setBackgroundColor(0x33000000);
            }
        }, 100);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mContentView.setBackgroundColor(Color.TRANSPARENT);
            mPopupWindow.dismiss();
        }
    }

    public interface OnChoiceDayListener {
        void onChoice(ChoiceDayWindow window, int year, int month, int day);
    }
}
