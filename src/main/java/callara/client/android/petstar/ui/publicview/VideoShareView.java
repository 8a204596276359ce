/*
 * Displays one video share as a thumbnail that can be swapped for an inline video player, with a
 * play button, a volume toggle and an animated like icon. setupShareBean binds a ShareBean. When
 * the share's id changes, it resets volume and playback permission, loads the thumbnail, wires
 * listeners, and resolves the video source through the app's video cache proxy. The player reports
 * prepare, start, stop, complete and error through MediaControllListener. Each of these is posted
 * to the view's message queue and toggles the progress bar, play overlay and thumbnail. Double and
 * single taps on the thumbnail are forwarded to an OnShareViewListener, while touches on the play
 * button and the video drive playback.
 */
package callara.client.android.petstar.ui.publicview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.danikula.videocache.Cache;
import com.danikula.videocache.CacheUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ShareLoadProgressBarDrawable;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.petstar.ui.video.VideoView;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class VideoShareView extends FrameLayout implements VideoView.MediaControllListener, View.OnTouchListener {

    public static final float MAX_VOLUMN = 1f;
    public static final float MIN_VOLUMN = 0f;

    /**
     * Starting muted means a fresh binding plays silently unless setupShareBean is given a
     * positive default volume.
     */
    private static final float DEFAULT_VOLUMN = MIN_VOLUMN;

    /**
     * Holds only MIN_VOLUMN or MAX_VOLUMN, because both setupShareBean and the checkbox listener
     * collapse any value to 0 or 1.
     */
    private float mVolumn = DEFAULT_VOLUMN;
    private ShareBean mShareBean;
    private SinglePlayVideoView mVideoView;
    private SimpleDraweeView mSimpleDraweeView;
    private GenericDraweeHierarchy mGenericDraweeHierarchy;
    private PetstarProgressBar mCircleProgressBar;
    private RelativeLayout mPlayLayout;
    private ImageView mPlayView;
    private CheckBox mVolumnView;
    private OnShareViewListener mOnShareViewListener;
    private View mLikeIcon;
    /**
     * Set by prepareVideo when the video goes through the cache, and deleted and cleared again
     * when preparation or playback fails.
     */
    private File mVideoCacheFile;
    public VideoShareView(Context context) {
        super(context);
        // In the layout editor preview, inflation and view lookup are skipped, so every child
        // field stays null there.
        if(!isInEditMode()) {
            initView();
        }
    }

    public VideoShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            initView();
        }
    }

    /**
     * Must run before any other method, since all of them dereference the child views looked up
     * here.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video, this);
        mVideoView = (SinglePlayVideoView) findViewById(R.id.video_hold_view);
        mSimpleDraweeView = (SimpleDraweeView) findViewById(R.id.thumb);
        mCircleProgressBar = (PetstarProgressBar) findViewById(R.id.circleProgressBar);
        mPlayLayout = (RelativeLayout) findViewById(R.id.play_layout);
        mPlayView = (ImageView) findViewById(R.id.play);
        mVolumnView = (CheckBox) findViewById(R.id.volumn);
        mLikeIcon = findViewById(R.id.like_icon);
        // The margin passed is 10 dp, converted to pixels for the current screen density.
        ViewUtils.expandViewTouchDelegate(mVolumnView, ScreenUtils.dp2px(getContext(), 10));
        mVideoView.setMediaControllListener(this);
    }

    public long getAutoPlayKey() {
        return mVideoView.getSinglePlayKey();
    }

    /**
     * Passing null stops playback and detaches the image and all touch and check listeners so a
     * recycled view holds no old share. A different id triggers a full rebind. The same id only
     * upgrades the thumbnail to full quality when isLoadFull is true, and leaves the player
     * untouched.
     */
    public void setupShareBean(ShareBean shareBean, boolean isLoadFull, float defaultVolumn) {
        if(shareBean == null) {
            mVideoView.stopPlay();
            mSimpleDraweeView.setImageURI(null);
            mSimpleDraweeView.setOnClickListener(null);
            mPlayView.setOnTouchListener(null);
            mVideoView.setOnTouchListener(null);
            mVolumnView.setOnCheckedChangeListener(null);
            mShareBean = null;
        }
        else {
            if(mShareBean == null || mShareBean.id != shareBean.id) {
                mShareBean = shareBean;
                // Any positive default becomes full volume and anything else becomes mute. For
                // example, 0.3 gives 1.0, while 0 or -1 give 0.0.
                mVolumn = defaultVolumn > 0.0f ? 1.0f : 0.0f;
                // Playback is disabled before a new source is set, so the new video only plays
                // after setAllowPlay(true) or a tap on the play button.
                mVideoView.setAllowPlay(false);
                loadContentImage(isLoadFull);
                initViewAndListener();
                prepareVideo();
            }
            else {
                if(isLoadFull) {
                    loadContentImage(true);
                }
            }
        }
    }

    public void setAllowPlay(boolean isAllowPlay) {
        mVideoView.setAllowPlay(isAllowPlay);
    }

    /**
     * Only video shares get visible controls and listeners. For any other type, the views keep
     * whatever visibility and listeners they had before.
     */
    private void initViewAndListener() {

        // type 3 is a video share
        if (mShareBean.type == ShareBean.TYPE_VIDEO) {
            mVolumnView.setVisibility(VISIBLE);
            mPlayLayout.setVisibility(VISIBLE);
            mCircleProgressBar.setVisibility(GONE);
            mSimpleDraweeView.setVisibility(VISIBLE);
            mVideoView.setVisibility(VISIBLE);
            // One registration handles both gestures: a double tap reports a like and a single tap
            // reports a content click, and each is ignored while no listener is set.
            ViewUtils.registerDoubleClickListener(mSimpleDraweeView, new ViewUtils.OnDoubleClickListener() {
                @Override
                public void OnDoubleClick(View v) {
                    if(mOnShareViewListener != null) {
                        mOnShareViewListener.onClickLike(VideoShareView.this);
                    }
                }

                @Override
                public void OnSingleClick(View v) {
                    if(mOnShareViewListener != null) {
                        mOnShareViewListener.onClickContent(VideoShareView.this);
                    }
                }

            });

            // The listener is removed first because setChecked fires OnCheckedChangeListener when
            // the state changes. Without this, restoring the checkbox would push a volume change
            // to the player during binding.
            mVolumnView.setOnCheckedChangeListener(null);

            if( mVolumn == MAX_VOLUMN){
                mVolumnView.setChecked(true);
            }else{
                mVolumnView.setChecked(false);
            }

            // Each toggle maps the checked state straight to full volume or mute and applies it to
            // the player immediately.
            mVolumnView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mVolumn = MIN_VOLUMN;
                    }else{
                        mVolumn = MAX_VOLUMN;
                    }
                    mVideoView.setVolume(mVolumn);
                }
            });


            // Both views route to onTouch below, which tells them apart by identity.
            mPlayView.setOnTouchListener(this);
            mVideoView.setOnTouchListener(this);
        }
    }

    /**
     * Only a video share's attachment is used as the image source. For other types the image stays
     * null and the drawee is left unchanged.
     */
    private void loadContentImage(boolean isLoadFull) {
        if(mShareBean != null) {
            String image = null;
            if (mShareBean.type == ShareBean.TYPE_VIDEO) {
                image = mShareBean.attachment;
            }
            if(!TextUtils.isEmpty(image)) {
                // The hierarchy is built once and reused for every later binding of this view, so
                // the placeholder, failure image and progress drawable are configured only on the
                // first load.
                if(mGenericDraweeHierarchy == null) {
                    ShareLoadProgressBarDrawable progressBarDrawable =  new ShareLoadProgressBarDrawable();
                    progressBarDrawable.setColor(getResources().getColor(R.color.vi));
                    GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                    mGenericDraweeHierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                            .setBackground(new ColorDrawable(getResources().getColor(R.color.bg_color)))
                            .setFailureImage(getResources().getDrawable(R.drawable.default_share_list_small), ScalingUtils.ScaleType.CENTER)
                            .setPlaceholderImage(getResources().getDrawable(R.drawable.default_share_list_small), ScalingUtils.ScaleType.CENTER)
                            .setProgressBarImage(progressBarDrawable)
                            .build();
                }
                mSimpleDraweeView.setHierarchy(mGenericDraweeHierarchy);
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // In full mode Fresco shows the small 160-pixel WebP as the low-res request while
                // the share-sized WebP loads as the main request. A string that does not start
                // with "http", such as a local path, is used as-is for both requests.
                if(isLoadFull) {
                    Uri newLowImage = null;
                    if (!TextUtils.isEmpty(image)){
                        // An index of 0 means the string starts with "http", which also matches
                        // "https" URLs.
                        if(image.indexOf("http") == 0){
                            newLowImage = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(image));
                        }else {
                            newLowImage = UriUtils.parseUri(image);
                        }
                    }
                    Uri newHighImage = null;
                    if (!TextUtils.isEmpty(image)){
                        if(image.indexOf("http") == 0){
                            newHighImage = UriUtils.parseUri(ImageDisplayer.useWebpShareImage(getContext(),image));
                        }else {
                            newHighImage = UriUtils.parseUri(image);
                        }
                    }
                    if(newLowImage != null) {
                        ImageRequest lowResRequest = ImageRequestBuilder.newBuilderWithSource(newLowImage).build();
                        controllerBuilder.setLowResImageRequest(lowResRequest);
                    }
                    if(newHighImage != null) {
                        ImageRequest highResRequest = ImageRequestBuilder.newBuilderWithSource(newHighImage).build();
                        controllerBuilder.setImageRequest(highResRequest);
                    }
                    // Passing the current controller lets Fresco reuse it instead of allocating a
                    // new one on each rebind.
                    controllerBuilder.setOldController(mSimpleDraweeView.getController());
                    mSimpleDraweeView.setController(controllerBuilder.build());
                }
                else {
                    Uri newLowImage = null;
                    if (!TextUtils.isEmpty(image)){
                        if(image.indexOf("http") == 0){
                            newLowImage = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(image));
                        }else {
                            newLowImage = UriUtils.parseUri(image);
                        }
                    }
                    if(newLowImage != null) {
                        ImageRequestBuilder lowResRequestBuild = ImageRequestBuilder.newBuilderWithSource(newLowImage);
                        // Outside full mode only the small image is requested. How far down the
                        // pipeline it may go depends on the device level: 1 allows only the
                        // encoded memory cache, 2 allows disk, and 3 allows a network fetch. Any
                        // other level keeps the builder's default.
                        int deviceLevel = DeviceYearUtils.getDeviceLevel(getContext());
                        if (deviceLevel == 1){
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.ENCODED_MEMORY_CACHE);
                        }else if (deviceLevel == 2){
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE);
                        }else if (deviceLevel == 3){
                            lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
                        }
                        lowResRequestBuild.setRequestPriority(Priority.HIGH);
                        controllerBuilder.setImageRequest(lowResRequestBuild.build());
                        controllerBuilder.setOldController(mSimpleDraweeView.getController());
                        mSimpleDraweeView.setController(controllerBuilder.build());
                    }
                    else {
                        // Clearing the image here means a stale thumbnail from a recycled binding
                        // is never shown for a share without a loadable image.
                        mSimpleDraweeView.setImageURI(null);
                    }
                }
            }
        }
    }


    /**
     * Source resolution has three cases. A file: URI is played directly. A fully cached remote
     * video is played from its cache file. An incomplete one is streamed through the proxy URL,
     * which fills the cache as it plays.
     */
    private void prepareVideo() {
        if(mShareBean == null || mShareBean.type != ShareBean.TYPE_VIDEO) {
            return;
        }
        mVideoCacheFile = null;
        String url = mShareBean.url;
        Cache cache = null;
        try {
            Uri uri = UriUtils.parseUri(url);
            if(uri == null) {
                // An unparseable URL is routed into the catch block. There url keeps the share's
                // raw value, and that value is passed on to the player unchanged.
                throw new ClientException();
            }
            if("file".equals(uri.getScheme())) {
                url = uri.toString();
            }
            else {
                mVideoCacheFile = CacheUtils.getCacheFile(url, BaseApplication.app.getVideoCacheProxy().getConfig());
                cache = CacheUtils.getCache(mVideoCacheFile, BaseApplication.app.getVideoCacheProxy().getConfig());
                if(cache.isCompleted()) {
                    url = Uri.fromFile(mVideoCacheFile).toString();
                }
                else {
                    url = BaseApplication.app.getVideoCacheProxy().getProxyUrl(url);
                }
            }
        }catch(Exception e) {
            // If the cache lookup or proxy call throws, the possibly partial cache file is deleted
            // and url falls back to the original share URL.
            if(mVideoCacheFile != null) {
                FileUtils.deleteQuietly(mVideoCacheFile);
                mVideoCacheFile = null;
            }
        }finally {
            // The Cache handle is only needed to check completeness, so it is always closed here
            // whether the lookup succeeded or not. A failure while closing is swallowed.
            if(cache != null) {
                try {
                    cache.close();
                } catch (Exception e) {
                }
            }
        }

        // Audio is routed to the speaker in normal mode. The hardware volume keys are bound to the
        // music stream when the host is a BaseActivity.
        LogUtils.d("Video", "video url:" + url);
        ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
        ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        if(getContext() instanceof BaseActivity) {
            ((BaseActivity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // The player receives the current 0 or 1 volume together with the resolved URI.
        mVideoView.setVideoURI(UriUtils.parseUri(url), mVolumn);
    }

    public void stopPlay() {
        mVideoView.stopPlay();
    }

    public void setOnShareViewListener(OnShareViewListener listener) {
        mOnShareViewListener = listener;
    }

    /**
     * The icon scales from 0 to 1 and fades in over 200 ms. A separate fade-out starts after a 500
     * ms delay and runs for the ObjectAnimator default of 300 ms, so the whole set finishes at
     * about 800 ms.
     */
    public void showLikeAnim() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mLikeIcon, "alpha", 1.0f, 0.0f);
        alphaAnim.setStartDelay(500);
        set.playTogether(ObjectAnimator.ofFloat(mLikeIcon, "alpha", 0.0f, 1.0f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleX", 0.0f, 1.0f).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleY", 0.0f, 1.0f).setDuration(200),
                alphaAnim
                );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes are posted rather than applied inline, and any exception they
                // throw is swallowed.
                VideoShareView.this.post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(VISIBLE);
                        }catch(Exception e) {}
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                VideoShareView.this.post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(INVISIBLE);
                        }catch(Exception e) {}
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                VideoShareView.this.post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(INVISIBLE);
                        }catch(Exception e) {}
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                VideoShareView.this.post(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                mLikeIcon.setVisibility(INVISIBLE);
                            }catch(Exception e) {}
                        }
                    });
            }
        });
        set.start();
    }

    /**
     * While the player prepares, the spinner replaces the play overlay.
     */
    @Override
    public void onPrepare() {
        post(new Runnable(){
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.VISIBLE);
                mPlayLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        // The spinner and thumbnail are hidden 200 ms after start is reported, so the thumbnail
        // stays on top of the video for that interval.
        postDelayed(new Runnable(){
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mSimpleDraweeView.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * After a stop the view returns to its idle look, and the thumbnail is reloaded at full
     * quality even if it was first bound in low-res mode.
     */
    @Override
    public void onStop() {
        post(new Runnable(){
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayLayout.setVisibility(View.VISIBLE);
                mSimpleDraweeView.setVisibility(View.VISIBLE);
                loadContentImage(true);
            }
        });
    }

    /**
     * Completion restores the same idle state as onStop.
     */
    @Override
    public void onComplete() {
        post(new Runnable(){
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayLayout.setVisibility(View.VISIBLE);
                mSimpleDraweeView.setVisibility(View.VISIBLE);
                loadContentImage(true);
            }
        });
    }

    /**
     * On a playback error the cache file for this share is discarded before the player is stopped.
     */
    @Override
    public void onError() {
        post(new Runnable(){
            @Override
            public void run() {
                if(mVideoCacheFile != null) {
                    FileUtils.deleteQuietly(mVideoCacheFile);
                    mVideoCacheFile = null;
                }
                mVideoView.stopPlay();
            }
        });
    }

    /**
     * Only ACTION_UP acts. Lifting a finger on the playing video stops it, while lifting on the
     * play button passes true to setAllowPlay. Returning true consumes every touch event on both
     * views.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
            if(v == mVideoView) {
                mVideoView.stopPlay();
            }
            else if(v == mPlayView) {
                mVideoView.setAllowPlay(true);
            }
        }

        return true;
    }

    /**
     * Receives this VideoShareView as the view argument for both gestures recognized on the
     * thumbnail.
     */
    public interface OnShareViewListener {
        void onClickLike(View view); //double click
        void onClickContent(View view); //single click
    }
}
