/*
 * Shows a full-screen popup with a single-column picker over a string array given to the
 * constructor. show() loads the array into the picker and selects a position. The done button
 * reports the selected position and the string at that position to the listener, then closes the
 * window. The array is kept, so the window can be shown again after dismissal.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.picker.CharacterPickerView;

import java.util.Arrays;

public class ChoiceCommentStringWindow {
    private Context mContext;
    private View mContentView;
    private PopupWindow mPopupWindow;
    private CharacterPickerView mCommonPicker;
    /**
     * The array is kept by reference and read by both show() and the done handler, so a picker
     * position is always an index into this array.
     */
    private String mData[];
    private OnChoiceWeightListener mOnChoiceWeightListener;

    public ChoiceCommentStringWindow(Context context, String[] data) {
        this.mContext = context;
        this.mData = data;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_common_string_window, null);
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceCommentStringWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceCommentStringWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The first column's index is used unchanged as the array index.
                int currentPosition = mCommonPicker.getCurrentItems()[0];
                String item = mData[currentPosition];
                if (mOnChoiceWeightListener != null) {
                    mOnChoiceWeightListener.onChoice(ChoiceCommentStringWindow.this, currentPosition, item);
                }
                ChoiceCommentStringWindow.this.dismiss();
            }
        });
    }

    public void setOnChoiceWeightListener(OnChoiceWeightListener onChoiceWeightListener) {
        this.mOnChoiceWeightListener = onChoiceWeightListener;
    }

    public void show(View parent, int defaultWeight) {
        // The picker is rebuilt from the array on every show.
        mCommonPicker.setPicker(Arrays.asList(mData));
        // defaultWeight is a position in the array, not a value; for example 3 selects mData[3].
        mCommonPicker.setSelectOptions(defaultWeight);
        try {
            mPopupWindow.showAsDropDown(parent);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike some sibling windows, this keeps mData, so the instance can be reused.
     */
    public void dismiss() {
        try {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } catch (Exception e) {

        }
    }

    public interface OnChoiceWeightListener {

        /**
         * weight is the picker position and kg is the string at that position.
         */
        void onChoice(ChoiceCommentStringWindow choiceCommentStringWindow, int weight, String kg);

    }

}
