package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.picker.CharacterPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen popup for picking a pet's age as years (0 to MAX_YEAR) and months (0 to 11). The
 * age is handed back in months, with a text such as "2岁3个月".
 */
public class ChoicePetAgeWindow {
    private static final int MAX_YEAR = 30;

    private final PopupWindow mPopupWindow;
    private final View mContentView;
    private final CharacterPickerView mCommonPicker;
    private OnChoiceBirthMonthListener mOnChoiceBirthMonthListener;

    public ChoicePetAgeWindow(Context context) {
        mContentView = LayoutInflater.from(context).inflate(R.layout.choice_day_window, null);
        mPopupWindow = new PopupWindow(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);
        OnClickListener dismissListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                dismiss();
            }
        };
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(dismissListener);
        mContentView.findViewById(R.id.cancel).setOnClickListener(dismissListener);
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                int[] items = mCommonPicker.getCurrentItems();
                int year = items[0];
                int month = items[1];
                String text = (year > 0 ? year + "岁" : "") + (month > 0 || year == 0 ? month + "个月" : "");
                if (mOnChoiceBirthMonthListener != null) {
                    mOnChoiceBirthMonthListener.onChoice(ChoicePetAgeWindow.this, year * 12 + month, text);
                }
                dismiss();
            }
        });
    }

    public void setOnChoiceCityListener(OnChoiceBirthMonthListener listener) {
        mOnChoiceBirthMonthListener = listener;
    }

    /**
     * currentMonths is the age chosen before, in months (0 when none).
     */
    public void show(View parent, int currentMonths) {
        List<String> years = new ArrayList<>();
        List<List<String>> months = new ArrayList<>();
        for (int year = 0; year <= MAX_YEAR; year++) {
            years.add(year + "岁");
            List<String> yearMonths = new ArrayList<>();
            for (int month = 0; month < 12; month++) {
                yearMonths.add(month + "个月");
            }
            months.add(yearMonths);
        }
        mCommonPicker.setPicker(years, months);
        mCommonPicker.setSelectOptions(currentMonths / 12, currentMonths % 12);
        mContentView.setBackgroundColor(0x33000000);
        mPopupWindow.showAtLocation(parent, 0, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mContentView.setBackgroundColor(Color.TRANSPARENT);
            mPopupWindow.dismiss();
        }
    }

    public interface OnChoiceBirthMonthListener {
        void onChoice(ChoicePetAgeWindow window, int choiceAge, String ageText);
    }
}
