/*
 * Shows a full-screen popup with one picker column of whole weights from 1 to 100 and reports the
 * chosen value through a listener. show fills the picker and preselects the current weight. The
 * done button maps the picked position back to a weight, notifies the listener and closes the
 * popup. The content view's background stays transparent while hidden and switches to a
 * translucent dim shortly after showing, so each close path resets it.
 */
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

public class ChoiceWeightWindow {
    private Context mContext;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private static final int MIN_WEIGHT = 1;
    private static final int MAX_WEIGHT = 100;
    private CharacterPickerView mCommonPicker;

    private OnChoiceWeightListener mOnChoiceDayListener;

    public ChoiceWeightWindow(Context context) {
        super();
        mContext = context;

        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_weight_window, null);

        // Width and height match the parent, so the content view covers the whole screen and its
        // root layout can serve as a tap-to-close backdrop.
        mPopupWindow = new PopupWindow(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);

        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);

        // Handles closes that do not go through dismiss(), such as the focusable popup closing on
        // the back key, so the dim does not carry into the next show.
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
                // The picker position is zero-based: position 0 gives weight 1 and position 99
                // gives weight 100.
                int weight = 0;
                int[] currentItems = mCommonPicker.getCurrentItems();
                int weightPositon = currentItems[0];
                weight = weightPositon + MIN_WEIGHT;
                if (mOnChoiceDayListener != null) {
                    mOnChoiceDayListener.onChoiceWeight(ChoiceWeightWindow.this, weight);
                }
                dismiss();
            }
        });
    }

    public void dismiss() {
        try {
            // The isShowing check makes repeated calls do nothing, and any exception raised while
            // dismissing is swallowed.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
                mPopupWindow.dismiss();
            }
        }catch (Exception e) {}
    }

    public void show(View parent, int currentWeight) {
        List<String> monthData = new ArrayList<>();

        // Rebuilt on every show, giving 100 labels from "1" through "100".
        for(int i = MIN_WEIGHT; i <= MAX_WEIGHT; i++) {
            monthData.add(String.valueOf(i));
        }

        mCommonPicker.setPicker(monthData);
        // Converts the weight to its zero-based index, so a current weight of 60 selects index 59,
        // whose label is "60".
        mCommonPicker.setSelectOptions(currentWeight - MIN_WEIGHT);

        mContentView.setBackgroundColor(Color.TRANSPARENT);
        try {
            // Gravity 0 at offset 0,0 places the full-screen popup at the window origin; parent
            // only supplies the window to attach to.
            mPopupWindow.showAtLocation(parent, 0, 0, 0);
            // The dim is applied 100 ms later, after the popup has started showing, rather than at
            // the same moment.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContentView.setBackgroundColor(0x33000000);
                }
            }, 100l);
        }catch (Exception e) {}
    }

    public void setChoiceWeightListener(OnChoiceWeightListener choiceWeightListener) {
        this.mOnChoiceDayListener = choiceWeightListener;
    }

    public interface OnChoiceWeightListener {
        void onChoiceWeight(ChoiceWeightWindow window, int weight);
    }
}
