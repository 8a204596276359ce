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
 * Full-screen popup for picking a pet's weight in whole kilograms, MIN_WEIGHT to MAX_WEIGHT.
 */
public class ChoicePetWeightWindow {
    private static final int MIN_WEIGHT = 1;
    private static final int MAX_WEIGHT = 100;

    private final PopupWindow mPopupWindow;
    private final View mContentView;
    private final CharacterPickerView mCommonPicker;
    private OnChoiceWeightListener mOnChoiceWeightListener;

    public ChoicePetWeightWindow(Context context) {
        mContentView = LayoutInflater.from(context).inflate(R.layout.choice_weight_window, null);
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
                int weight = mCommonPicker.getCurrentItems()[0] + MIN_WEIGHT;
                if (mOnChoiceWeightListener != null) {
                    mOnChoiceWeightListener.onChoice(ChoicePetWeightWindow.this, weight, weight + "kg");
                }
                dismiss();
            }
        });
    }

    public void setOnChoiceWeightListener(OnChoiceWeightListener listener) {
        mOnChoiceWeightListener = listener;
    }

    /**
     * currentWeight 0 (nothing chosen yet) selects the lightest weight.
     */
    public void show(View parent, int currentWeight) {
        List<String> items = new ArrayList<>();
        for (int i = MIN_WEIGHT; i <= MAX_WEIGHT; i++) {
            items.add(i + "kg");
        }
        mCommonPicker.setPicker(items);
        mCommonPicker.setSelectOptions(Math.max(0, currentWeight - MIN_WEIGHT));
        mContentView.setBackgroundColor(0x33000000);
        mPopupWindow.showAtLocation(parent, 0, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mContentView.setBackgroundColor(Color.TRANSPARENT);
            mPopupWindow.dismiss();
        }
    }

    public interface OnChoiceWeightListener {
        void onChoice(ChoicePetWeightWindow window, int weight, String weightString);
    }
}
