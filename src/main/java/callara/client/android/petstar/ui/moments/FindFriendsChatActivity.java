/*
 * Shows a private-message compose screen for a recommended user carried in the launching Intent.
 * onCreate reads that user, then builds the thumbnail, title bar and input bar, and onPostCreate
 * ties the text field to the input bar. The thumbnail comes from the user's share: its url for
 * images or its attachment for videos. Tapping the thumbnail opens the full image. Back asks for
 * confirmation only while the text field holds text.
 */
package callara.client.android.petstar.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.bean.RecommendUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.PublishInputBar;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarEditText;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

public class FindFriendsChatActivity extends PetstarActivity {

    private SimpleDraweeView mSimpleDraweeView;
    private PetstarEditText mChatEditText;
    private PublishInputBar mInputBar;
    private RecommendUserBean mRecommendUserBean;

    /**
     * Stores the user under the key "RecommendUserBean", the same key initData reads, so the two
     * strings must stay in step.
     */
    public static void launch(Activity activity, RecommendUserBean recommendUserBean) {
        Intent intent = new Intent();
        intent.setClass(activity, FindFriendsChatActivity.class);
        intent.putExtra("RecommendUserBean", recommendUserBean);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friend_chat);
        // initData must run before initView because the thumbnail depends on mRecommendUserBean. A
        // finish() inside initData does not stop this method, so initView still runs with a null
        // bean and has to guard for it.
        initData();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // mInputBar is assigned by initInputBar during onCreate, and this call depends on that
        // having happened first.
        mInputBar.attachEditText(mChatEditText,true);
    }

    private void initData() {
        // A missing Intent or extra closes the screen and leaves mRecommendUserBean null.
        if(getIntent()!=null && getIntent().getSerializableExtra("RecommendUserBean")!=null){
            mRecommendUserBean=(RecommendUserBean) getIntent().getSerializableExtra("RecommendUserBean");
        }else{
            finish();
        }

    }

    private void initView() {
        mSimpleDraweeView = findViewById(R.id.imageView);
        if (mRecommendUserBean != null && mRecommendUserBean.share != null) {
            // Only image and video shares get a thumbnail. Any other type, or a null share, leaves
            // the view as the layout set it.
            if (mRecommendUserBean.share.type==ShareBean.TYPE_IMAGE) {
                initImageView(mRecommendUserBean.share.url);
            } else if (mRecommendUserBean.share.type==ShareBean.TYPE_VIDEO){
                initImageView(mRecommendUserBean.share.attachment);
            }
        }

        mChatEditText = findViewById(R.id.editText);
        initTitleBar();
        initInputBar();
    }


    private void initImageView(String attachmentUrl) {
        // A url that UriUtils cannot parse yields null. That clears the view and attaches no click
        // listener.
        final Uri uri = UriUtils.parseUri(attachmentUrl);
        if (uri == null) {
            mSimpleDraweeView.setImageURI(null);
        } else {
            // create build
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)// 设置请求的图片URL地址
                    .setLocalThumbnailPreviewsEnabled(true)// 设置是否支持本地图片的缩略图
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))// 设置调整图片大小
                    .build();
            // The request decodes the image resized to 64dp on each side, converted to pixels by
            // ScreenUtils.dp2px, and FOCUS_CROP fills the view from that bitmap. One drawable
            // serves both while loading and on failure, centred by CENTER_INSIDE.
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setFailureImage(getResources().getDrawable(R.drawable.default_share_grid_small), ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.default_share_grid_small), ScalingUtils.ScaleType.CENTER_INSIDE);
            mSimpleDraweeView.setHierarchy(hierarchyBuilder.build());
            // build controller
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(mSimpleDraweeView.getController())
                    .build();
            // Handing over the view's previous controller through setOldController lets it be
            // reused when the view is rebound.
            mSimpleDraweeView.setController(controller);

            mSimpleDraweeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    // Opens the full-size viewer with the same URI the thumbnail loaded.
                    ShowImagesActivity.launch(getActivity(), uri.toString());
                }
            });
        }
    }


    private void initTitleBar() {
        TitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.setTitleView("发送私聊");
        titleBar.setRightView("发送");
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initInputBar() {
        mInputBar = findViewById(R.id.input_bar);
        mInputBar.setQQShareVisibility(View.GONE);
        mInputBar.setWechatShareVisibility(View.GONE);
        mInputBar.setWeiboShareVisibility(View.GONE);
        mInputBar.setTextShareString("");
        mInputBar.listenKeyBoard();
    }


    @Override
    public void onBackPressed() {
        // An empty field exits at once. Otherwise the two-button dialog asks first and finishes
        // only from the confirm button, since no action is passed for the cancel button.
        if (TextUtils.isEmpty(mChatEditText.getText())) {
            super.onBackPressed();
        } else {
            getDialogModule().showTwoButtonDialog("确定退出吗?", "您的内容将不会被保存", "确定", "取消", new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, null);
        }
    }


}
