/*
 * Frame layout that displays the image of a share with Fresco and turns single and double taps on
 * it into content and like callbacks. setupShareBean is the entry point: it stores the bean, loads
 * its image at thumbnail or full quality and registers the tap handler. When the same share id
 * arrives again, it skips rebinding. The image loader keeps one drawee hierarchy for the view's
 * lifetime and replaces the controller on each load. showLikeAnim does not depend on the bean and
 * plays a pop-in followed by a fade-out on the like icon.
 */
package callara.client.android.petstar.ui.publicview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ShareLoadProgressBarDrawable;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class ImageShareView extends FrameLayout {
    private View mLikeIcon;
    private SimpleDraweeView mSimpleDraweeView;

    /**
     * The last bound share; its id is compared on the next setupShareBean call to detect a rebind
     * of the same share.
     */
    private ShareBean mShareBean;

    private GenericDraweeHierarchy mGenericDraweeHierarchy;

    private OnShareViewListener mOnShareViewListener;

    public ImageShareView(Context context) {
        super(context);

        // In the layout editor the children are not inflated, so the view fields stay null there.
        if(!isInEditMode()){
        initView();
        }
    }

    public ImageShareView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()){
        initView();
        }
    }

    private void initView() {
        // Inflates straight into this frame layout, so the thumb and like icon become its own
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_image, ImageShareView.this);

        mSimpleDraweeView = (SimpleDraweeView) findViewById(R.id.thumb);
        mLikeIcon = findViewById(R.id.like_icon);

    }

    /**
     * isLoadFull chooses between a cache-limited thumbnail load and a low-then-high resolution
     * load. For the same share id, the image reloads only when full quality is requested, so
     * rebinding with the thumbnail flag does not restart the load, and listeners are not
     * registered again.
     */
    public void setupShareBean(ShareBean shareBean, final boolean isLoadFull) {
        if (shareBean == null) {
            // A null bean clears the image and the click handler and forgets the stored bean, so
            // the next non-null bean is always treated as new.
            mSimpleDraweeView.setImageURI(null);
            mSimpleDraweeView.setOnClickListener(null);
            mShareBean = null;
        } else {
            if(mShareBean != null && mShareBean.id == shareBean.id){
                if(isLoadFull){
                    loadContentImage(true);
                }
                return;
            }else{
                // The bean must be stored before loading, because loadContentImage and
                // initViewAndListener both read mShareBean.
                mShareBean = shareBean;
             loadContentImage(isLoadFull);
                initViewAndListener();
            }
        }
    }

    public void release() {
    }

    /**
     * Only image shares get the tap handler; for other types, the view's visibility and any
     * earlier handler are left unchanged.
     */
    private void initViewAndListener() {

        // type 1 is an image share
        if (mShareBean.type == ShareBean.TYPE_IMAGE) {
            mSimpleDraweeView.setVisibility(View.VISIBLE);
            mSimpleDraweeView.setOnClickListener(null);
            // A single tap reports content and a double tap reports a like; both do nothing while
            // no listener is set.
            ViewUtils.registerDoubleClickListener(mSimpleDraweeView, new ViewUtils.OnDoubleClickListener() {
                @Override
                public void OnSingleClick(View v) {
                    if (null != mOnShareViewListener) {
                        mOnShareViewListener.onClickContent(ImageShareView.this);
                    }
                }

                @Override
                public void OnDoubleClick(View v) {
                    if (null != mOnShareViewListener) {
                        mOnShareViewListener.onClickLike(ImageShareView.this);
                    }
                }
            });
        }
    }

    private void loadContentImage(boolean isLoadFull) {
        if (mShareBean != null) {

            String image = null;

            // Only image shares supply a URL; for any other type, image stays null, nothing is
            // loaded and the previous image remains.
            if (mShareBean.type == ShareBean.TYPE_IMAGE) {
                image = mShareBean.url;
            }


            if (!TextUtils.isEmpty(image)) {

                // The hierarchy, with its progress bar, placeholder and failure images, is built
                // on the first load and reused on later loads.
                if (mGenericDraweeHierarchy == null) {
                    ShareLoadProgressBarDrawable progressBarDrawable = new ShareLoadProgressBarDrawable();
                    progressBarDrawable.setColor(getResources().getColor(R.color.vi));

                    GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                    mGenericDraweeHierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                            .setFailureImage(getResources().getDrawable(R.drawable.default_share_list_small), ScalingUtils.ScaleType.CENTER)
                            .setPlaceholderImage(getResources().getDrawable(R.drawable.default_share_list_small), ScalingUtils.ScaleType.CENTER)
                            .setProgressBarImage(progressBarDrawable)
                            .build();
                }

                mSimpleDraweeView.setHierarchy(mGenericDraweeHierarchy);

                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Full load: the low-resolution request shows first and is replaced when the
                // high-resolution request completes.
                if (isLoadFull) {

                    Uri newLowImage = null;

                    if (!TextUtils.isEmpty(image)) {

                        // A URL starting with http, which also covers https, is passed through
                        // getWebP160PicUrl for the thumbnail. Any other string, such as a local
                        // path, is parsed unchanged, so the low and high requests then point at
                        // the same URI.
                        if (image.indexOf("http") == 0) {
                            newLowImage = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(image));
                        } else {
                            newLowImage = UriUtils.parseUri(image);
                        }

                    }



                    Uri newHighImage = null;

                    if (!TextUtils.isEmpty(image)) {
                        if (image.indexOf("http") == 0) {
                            newHighImage = UriUtils.parseUri(ImageDisplayer.useWebpShareImage(getContext(), image));
                        }else{
                            newHighImage = UriUtils.parseUri(image);
                        }
                    }

                    if (newLowImage != null) {
                        ImageRequest lowResRequest = ImageRequestBuilder.newBuilderWithSource(newLowImage).build();

                        controllerBuilder.setLowResImageRequest(lowResRequest);
                    }

                    if (newHighImage != null) {
                        ImageRequest highResRequest = ImageRequestBuilder.newBuilderWithSource(newHighImage).build();

                        controllerBuilder.setImageRequest(highResRequest);
                    }


                    // Passing the current controller lets Fresco reuse it instead of allocating a
                    // new one on every rebind.
                    controllerBuilder.setOldController(mSimpleDraweeView.getController());
                    mSimpleDraweeView.setController(controllerBuilder.build());
                } else {

                    // Thumbnail load: a single request whose reach depends on the device level.
                    Uri newLowImage = null;

                    if (!TextUtils.isEmpty(image)) {

                        if (image.indexOf("http") == 0) {
                            newLowImage = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(image));
                        } else {
                            newLowImage = UriUtils.parseUri(image);
                        }

                    }

                    if (newLowImage != null) {
                        ImageRequestBuilder lowResRequestBuild = ImageRequestBuilder.newBuilderWithSource(newLowImage);

                        // device levels: 1 low, 2 middle, 3 high
                        int deviceLevel = DeviceYearUtils.getDeviceLevel(getContext());
                        // The lowest permitted level limits how far the pipeline may go. Level 1
                        // accepts only an encoded image already in memory, level 2 may also read
                        // the disk cache and level 3 may fetch from the network. Any other level
                        // keeps the builder's default.
                        if (deviceLevel == 1) {
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.ENCODED_MEMORY_CACHE);
                        } else if (deviceLevel == 2) {
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE);
                        } else if (deviceLevel == 3) {
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
                        }
                        // High priority lets the pipeline serve this thumbnail ahead of
                        // lower-priority requests.
                        lowResRequestBuild.setRequestPriority(Priority.HIGH);


                        controllerBuilder.setImageRequest(lowResRequestBuild.build());
                        controllerBuilder.setOldController(mSimpleDraweeView.getController());
                        mSimpleDraweeView.setController(controllerBuilder.build());
                    } else {
                        mSimpleDraweeView.setImageURI(null);
                    }
                }
            }
        }
    }

    public void setOnShareViewListener(OnShareViewListener listener) {
        mOnShareViewListener = listener;
    }

    /**
     * The fade-in and the scale-up from 0 to 1 run for 200 ms, while a second alpha animator fades
     * the icon from 1 to 0 after a 500 ms delay, using its default duration. Both alpha animators
     * drive the same property, so the delayed one takes over once the icon has fully appeared.
     */
    public void showLikeAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorZero = ObjectAnimator.ofFloat(mLikeIcon, "alpha", 1.f, 0.f);
        objectAnimatorZero.setStartDelay(500);

        animatorSet.playTogether(ObjectAnimator.ofFloat(mLikeIcon, "alpha", 0.f, 1.f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleX", 0.f, 1.f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleY", 0.f, 1.f).setDuration(200),
                objectAnimatorZero);
        // Visibility changes are posted to the view's queue rather than applied inside the
        // animator callbacks, and the icon is hidden again when the set ends or is cancelled.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        animatorSet.start();
    }

    public interface OnShareViewListener {
        void onClickLike(View shareView);

        void onClickContent(View shareView);
    }
}
