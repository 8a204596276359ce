/*
 * Shows one share full screen, taken from the serializable "share" extra, and closes at once when
 * that extra is missing. Only video shares get content: a VideoShareView fills the content layout,
 * and a SinglePlayEvent carrying its auto-play key is posted on the common event bus. Shares of
 * other types leave the layout empty. A tap on the root view closes the screen.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.VideoShareView;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.uilibrary.title.TitleBar;

import yourpet.client.android.corelibrary.EventBusUtil;

public class VideoSharePreviewActivity extends PetstarActivity {

    private ShareBean mShareBean;

    private View mRootView;
    private TitleBar mTitleBar;

    private ViewGroup mContentViewLayout;
    private VideoShareView mVideoShareView;

    public static void launch(Activity activity, ShareBean share) {
        // A null activity is ignored; unlike the list screen, no transition animation is set.
        if (activity != null) {
            activity.startActivity(new Intent(activity, VideoSharePreviewActivity.class)
                    .putExtra("share", share));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareBean = (ShareBean) getIntent().getSerializableExtra("share");
        if (mShareBean == null) {
            finish();
            return;
        }
        // The window must be untitled and full screen before setContentView, since Android rejects
        // requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_share_preview);

        mContentViewLayout = (ViewGroup) findViewById(R.id.content_layout);
        // type 3: video share
        if (mShareBean.type == ShareBean.TYPE_VIDEO) {
            mVideoShareView = new VideoShareView(getContext());
            mContentViewLayout.addView(mVideoShareView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mVideoShareView.setupShareBean(mShareBean, true, 1.0f);
            EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(mVideoShareView.getAutoPlayKey()));
        }

        mRootView = findViewById(R.id.root);
        // onClickNotFast is used for taps anywhere on the root, and each such tap closes the
        // preview.
        mRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}
