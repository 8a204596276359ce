/*
 * Lets the user pick a duration, either 1 to 11 months or 1 to 99 years, and reports it as a total
 * number of months. show() builds 110 labels and converts the caller's month count into a picker
 * row. The done handler converts the selected row back into months. A translucent background is
 * set 100 ms after the popup shows and cleared before it closes, and the dismiss listener clears
 * it whatever way the window closes.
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

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.picker.CharacterPickerView;

import java.util.ArrayList;
import java.util.List;

public class ChoiceFeedMonthWindow {
    private Context mContext;
    private View mContentView;
    private PopupWindow mPopupWindow;
    private CharacterPickerView mCommonPicker;
    private OnChoiceMothListener mOnChoiceFeedYearListener;
    private static final int MAX_WEIGHT = 15;
    private static final int MIN_WEIGHT = 1;

    public ChoiceFeedMonthWindow(Context context) {
        this.mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_feed_month_window, null);
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.popwindow);
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);
        // This fires on every dismissal, including the back key, not only on calls to dismiss().
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceFeedMonthWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceFeedMonthWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Rows 0 to 10 are "1个月" to "11个月", and row 11 onward is "1年", "2年" and so on. Row
                // 11 gives 12 through the first branch, and row 12 gives (12-10)*12 = 24.
                int currentPosition = mCommonPicker.getCurrentItems()[0];
                if (mOnChoiceFeedYearListener != null) {
                    if (currentPosition < 12) {
                        mOnChoiceFeedYearListener.onChoiceMonth(currentPosition + 1);
                    } else {
                        mOnChoiceFeedYearListener.onChoiceMonth((currentPosition - 10) * 12);
                    }
                }
            }
        });
    }

    /**
     * The background is cleared at once and the popup closes 100 ms later.
     */
    public void dismiss() {
        try {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPopupWindow.dismiss();
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    public void show(View parent, int currentMonth) {
        // Rows 0 to 10 are months 1 to 11. Rows 11 to 109 are years 1 to 99, since the label is
        // i-10.
        List<String> pickerItems = new ArrayList<String>(110);
        for (int i = 0; i < 110; i++) {
            if (i < 11) {
                pickerItems.add((i + 1) + "个月");
            } else {
                pickerItems.add((i - 10) + "年");
            }
        }
        mCommonPicker.setPicker(pickerItems);
        // This mirrors the done mapping: 12 months selects row 11 ("1年"), and 30 months gives
        // 30/12+10 = 12 ("2年"), because integer division drops the extra months.
        if (currentMonth <= 12) {
            mCommonPicker.setSelectOptions(currentMonth - 1);
        } else {
            mCommonPicker.setSelectOptions(currentMonth / 12 + 10);
        }

        mContentView.setBackgroundColor(Color.TRANSPARENT);
        try {
            // The popup is placed at the window origin with no gravity and fills the screen; the
            // dim is applied 100 ms later, once it is up.
            mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContentView.setBackgroundColor(0x33000000);
                }
            }, 100);

        } catch (Exception e) {

        }
    }

    public void setChoiceWeightListener(OnChoiceMothListener choiceFeedYearListener) {
        this.mOnChoiceFeedYearListener = choiceFeedYearListener;
    }

    public interface OnChoiceMothListener {

        /**
         * months is the total in months, for example 24 for "2年".
         */
        void onChoiceMonth(int months);

    }
}
