package callara.client.android.sharelib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import callara.client.android.petstar.R;

/**
 * The share sheet sliding up from the bottom: Weibo (0), QQ (1), QZone (2), WeChat (3) and WeChat
 * Moments (4). A tap reports the platform's position and closes the sheet; closing it any other
 * way reports onCancle.
 */
public class ActionShareView extends DialogFragment {

    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";
    private static final int[] ITEM_IDS = {R.id.action_share_weibo, R.id.action_share_qq, R.id.action_share_qzone,
            R.id.action_share_wechat, R.id.action_share_wechat_moments};

    public abstract static class ActionShareListener {
        public void onItemClick(int position) {
        }

        public void onCancle() {
        }
    }

    private ActionShareListener mListener;
    private boolean mItemClicked;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public void setActionShareListener(ActionShareListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.action_share_view);
        for (int i = 0; i < ITEM_IDS.length; i++) {
            final int position = i;
            dialog.findViewById(ITEM_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClicked = true;
                    dismiss();
                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });
        }
        dialog.findViewById(R.id.action_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mItemClicked && mListener != null) {
            mListener.onCancle();
        }
    }

    public static class Builder {

        private final FragmentManager mFragmentManager;
        private boolean mCancelableOnTouchOutside;

        Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public ActionShareView show() {
            ActionShareView view = new ActionShareView();
            Bundle args = new Bundle();
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
            view.setArguments(args);
            view.show(mFragmentManager, "actionShareView");
            return view;
        }
    }
}
