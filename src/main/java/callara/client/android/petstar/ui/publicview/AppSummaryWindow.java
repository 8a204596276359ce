/*
 * Presents an app's icon, name, developer and introduction in a full-screen popup shown below an
 * anchor view, with one action button. The constructor inflates app_summary_dialog once and keeps
 * the popup and its views, so one instance can be shown again for other apps. show fills the views
 * from the AppBean and sets up the button: an installed app gets a label that only dismisses, any
 * other a download label that hands this window and the bean to the OnDoneListener. dismiss closes
 * the popup only while it is showing.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.AppBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.dialog.DialogUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AppSummaryWindow {

    private DialogUtils mDialogUtils = new DialogUtils();
    private WeakReference<Activity> mClientActivityReference;
    private View mContentView;
    private PopupWindow mPopupWindow;
    private SimpleDraweeView mIcon;
    private TextView mTitleView;
    private TextView mDeveloperView;
    private TextView mSummaryView;
    private TextView mDoneView;
    private OnDoneListener mOnDoneListener;
    private AppBean mLastAppBean;

    public AppSummaryWindow(Activity clientActivity) {
        mClientActivityReference = new WeakReference<>(clientActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(clientActivity);
        mContentView = layoutInflater.inflate(R.layout.app_summary_dialog, null);
        // MATCH_PARENT in both directions makes the popup cover the whole window; the last
        // argument makes it focusable.
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        // Touches outside the popup do not dismiss it, so it closes through the button or
        // dismiss().
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);

        mIcon = (SimpleDraweeView) mContentView.findViewById(R.id.icon);
        mTitleView = (TextView) mContentView.findViewById(R.id.title);
        mDeveloperView = (TextView) mContentView.findViewById(R.id.developer);
        mSummaryView = (TextView) mContentView.findViewById(R.id.summary);
        mDoneView = (TextView) mContentView.findViewById(R.id.done);
    }

    /**
     * The bean and listener are kept in fields and the download handler reads them at click time,
     * so the values from the latest show call are used.
     */
    public void show(View anchor, AppBean appBean, OnDoneListener onDoneListener) {
        mLastAppBean = appBean;
        mOnDoneListener = onDoneListener;
        // Loads the 160-size WebP form of the icon URL.
        mIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(appBean.icon)));
        mTitleView.setText(appBean.name);
        mDeveloperView.setText(appBean.developer);
        mSummaryView.setText(appBean.introduce);
        if (appBean.isInstall) {
            mDoneView.setText("已安装");
            mDoneView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    dismiss();
                }
            });
        } else {
            mDoneView.setText("马上下载");
            mDoneView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // With a null listener the download click does nothing and the popup stays
                    // open.
                    if (mOnDoneListener != null) {
                        mOnDoneListener.onDone(AppSummaryWindow.this, mLastAppBean);
                    }
                }
            });
        }
        // Any exception from showing is caught and dropped, so show returns normally without the
        // popup on screen.
        try {
            mPopupWindow.showAsDropDown(anchor);
        }catch (Exception e){}
    }

    public void dismiss() {
        // A no-op when the popup is not showing; an exception from dismiss is caught and dropped
        // as well.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            try {
                mPopupWindow.dismiss();
            }catch (Exception e){}
        }
    }

    /**
     * Gets the window itself along with the bean, so the listener can call dismiss after handling
     * the download.
     */
    public interface OnDoneListener {
        void onDone(AppSummaryWindow appSummaryWindow, AppBean appBean);
    }

}
