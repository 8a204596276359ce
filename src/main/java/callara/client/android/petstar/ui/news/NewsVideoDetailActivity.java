/*
 * Shows one news video page. onCreate reads the news id and builds the views, and onPostCreate
 * loads the video info. Cached and network results both feed setVideoView, which sets the
 * thumbnail and starts playback once. Playback resizes three nested views together (video layout,
 * video view, media controller); fullscreen saves their size before stretching them and restores
 * it on exit. A screen-bright wake lock is held while playing, and delayed releases check
 * mWakeLockToken so a newer playback keeps it. A two-page pager holds reviews and recommendations,
 * while a bottom bar and CommentInputBar drive collecting, commenting, replying and sharing.
 */
package callara.client.android.petstar.ui.news;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.library.bean.NewsVideoBean;
import callara.client.android.library.bean.NewsVideoInfoBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.video.UniversalMediaController;
import callara.client.android.petstar.ui.video.UniversalPannel;
import callara.client.android.petstar.ui.video.UniversalVideoView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FixedViewPager;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import yourpet.client.android.corelibrary.ImageDisplayer;

/** 新闻视频详情 */
public class NewsVideoDetailActivity extends NewsBaseActivity implements View.OnClickListener, NewsVideoReviewFragment.ReplyEventListener {
    /**
     * Read from the "newsId" extra. Values of zero or below close the page in onCreate before any
     * view is built.
     */
    private long mNewsId;
    /**
     * Passed through unchanged to NewsRecommendVideoFragment.getInstance.
     */
    private boolean isLaunchFromRecommend = false;
    /**
     * Screen width in pixels, read once in initVideoView. Every non-fullscreen layout uses it as
     * the video width.
     */
    private int mScreenWidth;

    /**
     * Created in initView, then repointed in NewsVideoPageAdapter.instantiateItem to the instances
     * the pager actually attaches.
     */
    private NewsVideoReviewFragment mNewsVideoReviewFragment;
    private NewsRecommendVideoFragment mNewsRecommendVideoFragment;

    private SimpleDraweeView mVideoThumbView;

    private UniversalVideoView mVideoView;
    private UniversalMediaController mMediaController;
    private View mVideoLayout;
    private TitleBar mTitleBar;
    private View mBottomLayout;
    private FixedViewPager mViewPager;
    private TextView mTvHotReview;
    private TextView mTvRecommendNews;

    /**
     * Latest result from getNewsVideoInfo, cached or network. It is null until the first result
     * arrives, which is why the thumbnail click and the share path check it.
     */
    private NewsVideoInfoBean mNewsVideoInfoBean;

    /**
     * Pending requests. For collect and review, a new request of the same kind cancels the
     * previous one; finish cancels the like, collect and review-list ones.
     */
    private Controller mLastLikeController;
    private Controller mLastCollectController;
    private Controller mLastReviewListController;
    private Controller mLastReviewController;

    /**
     * Collected state as shown in the UI. It is set from the loaded info, flipped at once on each
     * tap, and flipped back by the error callbacks.
     */
    private boolean mCollected;
    private ImageView mCollectedView;
    private TextView mCommentView;
    /**
     * Review count shown on mCommentView. It is raised locally by one after a successful send
     * rather than reloaded.
     */
    private int mReviewNum;

    private View mInputView;
    private CommentInputBar mCommentInputBar;
    /**
     * Mask shown while the input bar is open. It consumes every touch and closes the bar.
     */
    private View mInputMaskView;

    /**
     * Size and top margin of mVideoLayout outside fullscreen. setNoFullScreen copies them back
     * onto all three video views.
     */
    private int mLastVideoWidth;
    private int mLastVideoHeight;
    private int mLastVideoMargin;

    /**
     * Created by the first playVideo and reused afterwards. It is released in onPause, and 15 s
     * after a stop or completion if no new playback started meanwhile.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Generation counter, bumped by every playVideo. A delayed release captures the value when
     * scheduled and releases only if it is unchanged. Example: stop at token 3, replay within 15 s
     * makes it 4, and the pending release sees 3 != 4 and keeps the lock.
     */
    private int mWakeLockToken;
    /**
     * Set on the first info result that has a video, so a network result arriving after the cached
     * one does not autoplay a second time.
     */
    private boolean mAutoPlayed;

    /** 打开视频详情页 */
    public static void launch(Activity activity, long newsId, boolean isLaunchFromRecommend) {
        // A null activity launches nothing. The extra keys must match the ones read in onCreate.
        if (activity != null) {
            Intent intent = new Intent(activity, NewsVideoDetailActivity.class);
            intent.putExtra("newsId", newsId);
            intent.putExtra("isLaunchFromRecommend", isLaunchFromRecommend);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_activityin, R.anim.none_activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "newsId" reads as -1 and so fails the check below.
        mNewsId = getIntent().getLongExtra("newsId", -1);
        isLaunchFromRecommend = getIntent().getBooleanExtra("isLaunchFromRecommend", false);
        // Finishes and returns before setContentView, so initView and its findViewById calls never
        // run for an invalid id.
        if (mNewsId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_news_detail_video);
        initView();
    }

    /**
     * Builds the title bar and video views first, then the tabs, pager, bottom bar and input bar.
     * setListener runs last because it uses mInputView, mCollectedView and mCommentView, which are
     * found here.
     */
    private void initView() {
        initTitleBar();
        initVideoView();
        mTvHotReview = (TextView) findViewById(R.id.tv_review);
        // The review tab starts selected to match pager page 0.
        mTvHotReview.setSelected(true);
        mTvRecommendNews = (TextView) findViewById(R.id.tv_recommend);
        mTvHotReview.setOnClickListener(this);
        mTvRecommendNews.setOnClickListener(this);
        mNewsVideoReviewFragment =NewsVideoReviewFragment.getInstance(mNewsId);
        mNewsVideoReviewFragment.setReplyEventListener(this);
        mNewsRecommendVideoFragment = NewsRecommendVideoFragment.getInstance(mNewsId,isLaunchFromRecommend);
        mViewPager = (FixedViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new NewsVideoPageAdapter(getSupportFragmentManager()));
        // With two pages and a limit of 1, both fragments stay alive while the user swipes between
        // them.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is reviews and page 1 is recommendations, the same order as getItem and
                // onClick. Only the selected state of the tab labels changes here.
                if (position == 0) {
                    setPageSelect(false, true);
                } else if (position == 1) {
                    setPageSelect(true, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mBottomLayout = findViewById(R.id.bottom_layout);
        mCollectedView = (ImageView) findViewById(R.id.news_collected);
        mCommentView = (TextView) findViewById(R.id.news_comment);
        mInputView = findViewById(R.id.input_view);
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        // The bar stays hidden until the input view is tapped or a reply starts. Its first
        // listener is a plain comment (review type 1).
        mCommentInputBar.setVisibility(View.GONE);
        mCommentInputBar.listenKeyBoard();
        // Same 500 limit that onInputMessage checks again before sending.
        mCommentInputBar.setMaxLength(500);
        mCommentInputBar.requestInputFocus();
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
        mCommentInputBar.setInputEditTextHint("添加评论");
        mInputMaskView = findViewById(R.id.input_mask);
        // Returning true consumes every touch on the mask, so nothing beneath it reacts while the
        // bar is open.
        mInputMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });

        setListener();
    }

    /**
     * Callers pass exactly one true flag. This changes only the labels, not the pager page.
     */
    private void setPageSelect(boolean isRecommendSel, boolean isReviewSel) {
        mTvRecommendNews.setSelected(isRecommendSel);
        mTvHotReview.setSelected(isReviewSel);
    }

    /**
     * Data loads here, after onCreate has built every view that the info callbacks write to.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();
    }

    /**
     * Places the video layout under the title and status bars. The video view and controller get a
     * 16:9 box of the screen width; width 1080 gives height 1080 * 9 / 16 = 607 after integer
     * division.
     */
    private void initVideoView() {
        mVideoThumbView = (SimpleDraweeView) findViewById(R.id.img_video);
        // Tapping the thumbnail plays the loaded video. On mobile data it asks first, unless the
        // static NewsMainActivity.isPlayVideoInMobileNet is set; setVideoView makes the same check
        // for autoplay.
        mVideoThumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mNewsVideoInfoBean != null && mNewsVideoInfoBean.video != null) {
                    if (NetworkUtils.isMobileConnected(getContext()) && !NewsMainActivity.isPlayVideoInMobileNet) {
                        showPlayTipDialog(mVideoThumbView.getMeasuredWidth(), mVideoThumbView.getMeasuredHeight(), mNewsVideoInfoBean.title, mNewsVideoInfoBean.newsId, mNewsVideoInfoBean.video);
                    } else {
                        playVideo(mVideoThumbView.getMeasuredWidth(), mVideoThumbView.getMeasuredHeight(), mNewsVideoInfoBean.title, mNewsVideoInfoBean.newsId, mNewsVideoInfoBean.video);
                    }
                }
            }
        });
        mVideoLayout = findViewById(R.id.video_layout);
        mVideoView = (UniversalVideoView) findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) findViewById(R.id.media_controller);
        UniversalPannel mMediaPannel = (UniversalPannel) findViewById(R.id.media_pannel);
        // Keeps swipe-back gestures from starting on the video view, so drags there reach the
        // player.
        getSwipeBackLayout().setIgnoreTouchView(mVideoView);

        mScreenWidth = ScreenUtils.getScreenWidth(getContext());

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        layoutParams.topMargin = TitleBar.getTitleBarAndStatusBarHeight(getContext());
        // Initial size from the layout, used if fullscreen is left before any playVideo stores a
        // size.
        mLastVideoWidth = layoutParams.width;
        mLastVideoHeight = layoutParams.height;
        // Only this method sets the margin to restore. setFullScreen zeroes it and setNoFullScreen
        // puts this value back.
        mLastVideoMargin = TitleBar.getTitleBarAndStatusBarHeight(getContext());
        mVideoLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams2.width = mScreenWidth;
        layoutParams2.height = mScreenWidth * 9 / 16;
        mVideoView.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams21 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams21.width = mScreenWidth;
        layoutParams21.height = mScreenWidth * 9 / 16;
        mMediaController.setLayoutParams(layoutParams21);

        mMediaController.setMediaPannel(mMediaPannel);
        mVideoView.setMediaController(mMediaController);
        // The player reports fullscreen changes here, and the activity does the resizing itself in
        // setFullScreen and setNoFullScreen.
        mVideoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isfullscreen) {
                if (isfullscreen) {
                    setFullScreen();
                } else {
                    setNoFullScreen();
                }
            }

            @Override
            public void onPause(IMediaPlayer mediaPlayer) {
            }

            @Override
            public void onStart(IMediaPlayer mediaPlayer) {
            }

            @Override
            public void onBufferingStart(IMediaPlayer mediaPlayer) {
            }

            @Override
            public void onBufferingEnd(IMediaPlayer mediaPlayer) {
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Leaves fullscreen when the video ends, then schedules the same token-checked
                // wake-lock release as stopPlayVideo.
                mVideoView.setFullscreen(false);
                final int token = mWakeLockToken;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (token == mWakeLockToken && mWakeLock != null && mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                    }
                }, 15 * 1000);
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Any playback error closes the player and hides the video layout.
                stopPlayVideo();
                return false;
            }
        });
    }

    /**
     * Saves the layout's current size for setNoFullScreen, then stretches the layout, video view
     * and controller to MATCH_PARENT with no top margin. bringToFront lifts the video layout above
     * the title and bottom bars.
     */
    private void setFullScreen() {
        // The tip shows once per account: the check uses a key prefixed with the account uuid, and
        // both the prefixed and the plain key are set to false.
        if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "news_video_fullscreen_tip")) {
            ClientUtils.setFirstOpenApp(getContext(), "news_video_fullscreen_tip", false);
            ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "news_video_fullscreen_tip", false);

            FrameLayout.LayoutParams mContentParams = (FrameLayout.LayoutParams) findViewById(R.id.news_video_fullscreen_tip).getLayoutParams();
            mContentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mContentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            findViewById(R.id.news_video_fullscreen_tip).setLayoutParams(mContentParams);
            findViewById(R.id.news_video_fullscreen_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.news_video_fullscreen_tip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.news_video_fullscreen_tip).setVisibility(View.GONE);
                }
            });
        }
        mMediaController.setWardEnable(true);
        mVideoLayout.bringToFront();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        // Read before the MATCH_PARENT values below overwrite the params, so the pre-fullscreen
        // size survives.
        mLastVideoWidth = layoutParams.width;
        mLastVideoHeight = layoutParams.height;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = 0;
        mVideoLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams21 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams21.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams21.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mMediaController.setLayoutParams(layoutParams21);
        // scaleVideoSize is deferred by 200 ms, giving the layout pass for the new params time to
        // run before the video is rescaled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoView.scaleVideoSize();
            }
        }, 200);
    }

    /**
     * Undoes setFullScreen: hides the tip, restores the saved size and top margin, and restacks
     * the views.
     */
    private void setNoFullScreen() {
        findViewById(R.id.news_video_fullscreen_tip).setVisibility(View.GONE);
        mMediaController.setWardEnable(false);
        // Each bringToFront moves its view to the top of its parent's children, so among views
        // sharing a parent the later calls end above the earlier ones. The bottom view ends up
        // topmost, then the title bar, the video layout and the mask.
        mInputMaskView.bringToFront();
        mVideoLayout.bringToFront();
        mTitleBar.bringToFront();
        findViewById(R.id.bottom_view).bringToFront();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        layoutParams.width = mLastVideoWidth;
        layoutParams.height = mLastVideoHeight;
        layoutParams.topMargin = mLastVideoMargin;
        mVideoLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams2.width = mLastVideoWidth;
        layoutParams2.height = mLastVideoHeight;
        mVideoView.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams21 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams21.width = mLastVideoWidth;
        layoutParams21.height = mLastVideoHeight;
        mMediaController.setLayoutParams(layoutParams21);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoView.scaleVideoSize();
            }
        }, 200);
    }

    /**
     * Only the confirm button plays; the null second callback gives the stop button no action.
     * Confirming sets the static flag, so later checks of it play on mobile data without asking.
     */
    private void showPlayTipDialog(int width, int height, String title, long newsId, final NewsVideoBean newsVideoBean) {
        getDialogModule().showTwoButtonDialog(getString(R.string.using_mobil_net_are_u_sure),
                getString(R.string.continue_play), getString(R.string.stop_play), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        NewsMainActivity.isPlayVideoInMobileNet = true;
                        playVideo(width, height, title, newsId, newsVideoBean);
                    }
                }, null);
    }

    /**
     * Reports the play to NewsController without a listener, sizes all three views to the screen
     * width and the given height, then shows the layout and starts the stream. The width argument
     * is only stored as the size to restore after fullscreen.
     */
    public void playVideo(int width, int height, String title, long newsId, NewsVideoBean newsVideoBean) {
        // The dialog or a late info result can call this after the page is destroyed; in that case
        // nothing plays.
        if (isDestroyedActivity()) {
            return;
        }
        NewsController.getInstance().newsVideoPlay(getLoginAccount(), newsId, null);
        mLastVideoWidth = width;
        mLastVideoHeight = height;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        layoutParams.width = mScreenWidth;
        layoutParams.height = height;
        mVideoLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams2.width = mScreenWidth;
        layoutParams2.height = height;
        mVideoView.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams21 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams21.width = mScreenWidth;
        layoutParams21.height = height;
        mMediaController.setLayoutParams(layoutParams21);

        mVideoLayout.setVisibility(View.VISIBLE);
        mMediaController.setTitle(title);
        mVideoView.setVideoURI(UriUtils.parseUri(newsVideoBean.videoUrl));
        mVideoView.start();

        // The screen-bright wake lock, tagged with the class name, is created lazily on the first
        // play.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, NewsVideoDetailActivity.class.getName());
        }
        // Bumping the token voids any release still pending from an earlier stop or completion.
        mWakeLockToken++;
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Stops playback and hides the layout. The wake lock is released 15 s later, and only if no
     * playback started in between.
     */
    public void stopPlayVideo() {
        final int token = mWakeLockToken;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (token == mWakeLockToken && mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }, 15 * 1000);
        // Drops fullscreen through the controller before closing the player, then restacks the
        // views in the same order as setNoFullScreen.
        mMediaController.setFullScreen(false);
        mVideoView.closePlayer();
        mVideoLayout.setVisibility(View.GONE);
        mInputMaskView.bringToFront();
        mVideoLayout.bringToFront();
        mTitleBar.bringToFront();
        findViewById(R.id.bottom_view).bringToFront();
    }

    /**
     * Keeps mReviewNum in step with the displayed text, so a later send can add one to it.
     */
    private void setCommentView(int num) {
        mReviewNum = num;
        mCommentView.setText(mReviewNum + "");
    }

    /**
     * Updates the field and the icon together; setCollected and its error callbacks rely on that.
     */
    private void setCollectedView(boolean isCollected) {
        mCollected = isCollected;
        mCollectedView.setBackgroundResource(isCollected ? R.drawable.news_detail_collected : R.drawable.news_detail_nucollected);
    }

    /**
     * Tapping the input view opens the comment bar and hides the bottom bar, unless
     * InterceptUtils.interceptAvatar returns true. The bottom bar comes back when the input
     * closes.
     */
    private void setListener() {
        mInputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (!InterceptUtils.interceptAvatar()) {
                    mCommentInputBar.showInputKeyBoard();
                    mBottomLayout.setVisibility(View.GONE);
                    mCommentInputBar.setVisibility(View.VISIBLE);
                }
            }
        });
        mCollectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setCollected();
            }
        });
        // Tapping the comment count opens NewsReviewsActivity for this news id.
        mCommentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NewsReviewsActivity.launch(getActivity(), mNewsId);
            }
        });
    }

    /**
     * The left view is set as back and also gets its own listener that calls finish. The right
     * view opens the share sheet.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("视频详情");
        mTitleBar.setRightView(getString(R.string.share));
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Cancels a pending collect request and sends the one opposite to the current state, with 4
     * and the news id. It then flips the state and icon at once and logs statistics event 10058.
     */
    private void setCollected() {
        if (mLastCollectController != null) {
            mLastCollectController.cancelController();
            mLastCollectController = null;
        }
        if (mCollected) {
            mLastCollectController = UserController.getInstance().cancelCollect(getLoginAccount(), 4, mNewsId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean aBoolean, Object... returnMark) {
                    super.onNext(controller, aBoolean, returnMark);
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    // 请求失败，恢复之前的收藏状态
                    setCollectedView(!mCollected);
                }
            });
        } else {
            mLastCollectController = UserController.getInstance().collect(getLoginAccount(), 4, mNewsId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean aBoolean, Object... returnMark) {
                    super.onNext(controller, aBoolean, returnMark);
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    // 请求失败，恢复之前的收藏状态
                    setCollectedView(!mCollected);
                }
            });
        }
        mCollected = !mCollected;
        setCollectedView(mCollected);
        Map<String, Object> statisticsParamsMap = new HashMap<>();
        // After the toggle, "type" is 1 for a new collect and 2 for a cancel. Tapping while
        // uncollected sends collect, mCollected becomes true, and type is 1.
        statisticsParamsMap.put("type", !mCollected ? 2 : 1);
        statisticsParamsMap.put("mode", 3);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10058, statisticsParamsMap));
    }

    /**
     * The chosen item index is passed to downloadPicAndShare together with the current info, which
     * may still be null.
     */
    private void showShareView() {
        ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int item) {
                downloadPicAndShare(mNewsVideoInfoBean, item);
            }
        });
    }

    /**
     * Does nothing until info with a video has loaded. Items 0, 3 and 4 share a local picture: the
     * 160 WebP icon is downloaded and its path used, and an empty URL or failed download falls
     * back to ThirdShareModule.LOGO_IMAGE_PATH. Other items pass a null path.
     */
    private void downloadPicAndShare(final NewsVideoInfoBean newsBean, final int item) {
        if (newsBean != null && newsBean.video != null) {
            if (item == 0 ||//微博分享
                    item == 4 ||//朋友圈
                    item == 3) { //微信好友分享
                String image = ImageDisplayer.getWebP160PicUrl(newsBean.icon);
                if (!TextUtils.isEmpty(image)) {

                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File file, Object... returnMark) {
                            share(newsBean, file.getPath(), item);
                        }

                        @Override
                        public void onError(Controller controller, ClientException exception) {
                            share(newsBean, ThirdShareModule.LOGO_IMAGE_PATH, item);
                        }
                    });
                } else {
                    share(newsBean, ThirdShareModule.LOGO_IMAGE_PATH, item);
                }
            } else {
                share(newsBean, null, item);
            }
        }
    }

    /**
     * Uses the title as text, or the summary when the title is empty, and calls one
     * ThirdShareModule method for each item 0 to 4. It then logs event 10063 with type 3, 1, 2, 4
     * or 5 for items 0 to 4; any other item shares nothing and logs type 0.
     */
    private void share(NewsVideoInfoBean newsVideoInfoBean,String picturePath, int item) {
        final String SHARE_TITLE = "我分享了有宠的视频";
        String shareContent = !TextUtils.isEmpty(newsVideoInfoBean.title)?newsVideoInfoBean.title:newsVideoInfoBean.summary;
        String dynamicImage = ImageDisplayer.getS150PicUrl(newsVideoInfoBean.icon);

        int shareType = 0;
        if (item == 0) {
            // Weibo text is the content passed through EditTextUtil.limitString with 20, then the
            // news URL for Weibo, a space and a mention.
            StringBuilder sb = new StringBuilder();
            sb.append(EditTextUtil.limitString(shareContent, 20, false))
                    .append(WebUrlConfig.getNewsWebUrl(newsVideoInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" ").append("@有宠官方微博");
            getThirdShareModule().shareToWeibo(sb.toString(), picturePath, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
            shareType = 3;
        } else if (item == 1) {
            // QQ and QZone take the S150 icon URL, or the logo path when that URL is empty. The
            // boolean argument is true only in that fallback case.
            getThirdShareModule().shareToQQ(SHARE_TITLE, shareContent, TextUtils.isEmpty(dynamicImage) ? ThirdShareModule.LOGO_IMAGE_PATH : dynamicImage,
                    WebUrlConfig.getNewsWebUrl(newsVideoInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(dynamicImage) ? true : false,new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platform) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platform, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platform) {
                        }
                    });
            shareType = 1;
        } else if (item == 2) {
            getThirdShareModule().shareToQZone(" ",shareContent, TextUtils.isEmpty(dynamicImage) ? ThirdShareModule.LOGO_IMAGE_PATH : dynamicImage,
                    WebUrlConfig.getNewsWebUrl(newsVideoInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QZONE),TextUtils.isEmpty(dynamicImage) ? true : false, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platform) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platform, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String platform) {
                        }
                    });
            shareType = 2;
        } else if (item == 3) {
            // WeChat friends and moments use the local picture path chosen in downloadPicAndShare.
            // Moments passes the content as its first argument and a single space as its second.
            getThirdShareModule().shareToWechat(SHARE_TITLE, shareContent, picturePath,
                    WebUrlConfig.getNewsWebUrl(newsVideoInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platform) {
                }
            });
            shareType = 4;
        } else if (item == 4) {
            getThirdShareModule().shareToWechatMoments(shareContent," ",picturePath,
                    WebUrlConfig.getNewsWebUrl(newsVideoInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platform, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
                @Override
                public void onCancel(String platform) {
                }
            });
            shareType = 5;
        }
        Map<String, Object> statisticsParamsMap = new HashMap<>();
        statisticsParamsMap.put("type", shareType);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10063, statisticsParamsMap));
    }

    /**
     * Cached and network results go through the same three steps, so the page fills from cache
     * first and is refreshed by the network reply. An error only shows the exception detail.
     */
    private void initData() {
        NewsController.getInstance().getNewsVideoInfo(getLoginAccount(), mNewsId, new Listener<NewsVideoInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, NewsVideoInfoBean newsVideoInfoBean, Object... returnMark) {
                mNewsVideoInfoBean = newsVideoInfoBean;
                setVideoView();
                setCommentView(newsVideoInfoBean.reviewNum);
                setCollectedView(newsVideoInfoBean.isCollected());
            }

            @Override
            public void onNext(Controller controller, NewsVideoInfoBean newsVideoInfoBean, Object... returnMark) {
                mNewsVideoInfoBean = newsVideoInfoBean;
                setVideoView();
                setCommentView(newsVideoInfoBean.reviewNum);
                setCollectedView(newsVideoInfoBean.isCollected());
            }

            @Override
            public void onError(Controller controller, ClientException exception) {
                ToastUtils.show(getContext(), exception.getDetail());
            }
        });
    }

    /**
     * Updates the thumbnail on every result. The size passed to playVideo is the thumbnail's
     * measured size.
     */
    private void setVideoView() {
        // News without a video show no thumbnail and play nothing.
        if (mNewsVideoInfoBean.video == null) {
            return;
        }
        mVideoThumbView.setImageURI(Uri.parse(ImageDisplayer.getWebPPicUrl(mNewsVideoInfoBean.video.videoThumb)));
        if (mAutoPlayed) {
            return;
        }
        mAutoPlayed = true;
        // Autoplay runs once, when a video first loads. On mobile data the user is asked first,
        // unless NewsMainActivity.isPlayVideoInMobileNet has already been set.
        if (NetworkUtils.isMobileConnected(getContext()) && !NewsMainActivity.isPlayVideoInMobileNet) {
            showPlayTipDialog(mVideoThumbView.getMeasuredWidth(), mVideoThumbView.getMeasuredHeight(), mNewsVideoInfoBean.title, mNewsVideoInfoBean.newsId, mNewsVideoInfoBean.video);
        } else {
            playVideo(mVideoThumbView.getMeasuredWidth(), mVideoThumbView.getMeasuredHeight(), mNewsVideoInfoBean.title, mNewsVideoInfoBean.newsId, mNewsVideoInfoBean.video);
        }
    }

    /**
     * Tab labels only switch the pager page; onPageSelected then updates the labels.
     */
    @Override
    public void onClick(View v) {
        if (v == mTvHotReview) {
            mViewPager.setCurrentItem(0);
        } else if (v == mTvRecommendNews) {
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Leaving the screen closes the player and hides it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayVideo();
    }

    /**
     * Drops the wake lock at once. A playing video is paused so onResume can continue it;
     * otherwise the player is stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        } else {
            stopPlayVideo();
        }
    }

    /**
     * Restarts only when the player reports a position above zero, such as a paused video. The
     * wake lock is reacquired only if an earlier playVideo created it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView.getCurrentPosition() > 0) {
            mVideoView.start();
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Cancels the pending like, collect and review-list requests as the page finishes.
     */
    @Override
    public void finish() {
        super.finish();
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }
        if (mLastLikeController != null) {
            mLastLikeController.cancelController();
            mLastLikeController = null;
        }
        if (mLastCollectController != null) {
            mLastCollectController.cancelController();
            mLastCollectController = null;
        }
    }

    @Override
    public void onClickReply(NewsReviewBean newsReviewBean) {
        if (newsReviewBean != null && newsReviewBean.user != null) {
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(newsReviewBean, 1));
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复 " + newsReviewBean.user.nickName + ":");
            mCommentInputBar.showInputKeyBoard();
            mBottomLayout.setVisibility(View.GONE);
            mCommentInputBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Input bar callbacks for one comment or reply. Type 1 is a plain comment with review id and
     * at-user id 0; type 2 is a reply carrying the target review id and its author's uid. A fresh
     * type-1 instance is installed after each send and whenever the bar hides.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {
        private int mSelectPosition;
        private int mReviewType;
        long mAtUserId = 0;
        long mReviewId = 0;
        private NewsReviewBean mNewsReviewBean;

        public CustomCommentInputBarChangeListener() {
            mReviewType = 1;
        }

        public CustomCommentInputBarChangeListener(NewsReviewBean newsReviewBean, int mSelectPosition) {
            this.mSelectPosition = mSelectPosition;
            mReviewType = 2;
            mAtUserId = newsReviewBean.user.uid;
            mReviewId = newsReviewBean.reviewId;
            mNewsReviewBean = newsReviewBean;
        }

        /**
         * Showing fades the mask in from alpha 0.15 and makes it visible as the fade starts.
         * Hiding resets the bar to a plain comment, shows the bottom bar, and fades the mask out,
         * setting it GONE when the fade ends.
         */
        @Override
        public void onInputShowStatusChange(boolean isShow) {
            if (isShow) {
                if (mSelectPosition >= 0) {
                    if (mReviewType == 1) {
                    } else if (mReviewType == 2) {
                    }
                }

                ObjectAnimator animator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1f);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mInputMaskView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.start();
            } else {
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                mCommentInputBar.setVisibility(View.GONE);
                mBottomLayout.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1f, 0f);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mInputMaskView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.start();
            }
            // Swipe-back is off while the bar is open, so swipes over it do not close the page.
            getSwipeBackLayout().setEnabled(!isShow);
        }

        /**
         * Blank or whitespace-only text is dropped, and text over 500 characters is refused with a
         * toast. A pending send is cancelled before the new one starts.
         */
        @Override
        public void onInputMessage(final CharSequence msg) {
            if (TextUtils.isEmpty(msg.toString().trim())) {
                return;
            }
            if (msg.length() > 500) {
                ToastUtils.show(getContext(), "输入文字过长");
                return;
            }
            if (mLastReviewController != null) {
                mLastReviewController.cancelController();
                mLastReviewController = null;
            }
            mLastReviewController = NewsController.getInstance().reviewNews(getLoginAccount(), mNewsId, mReviewId, mReviewType, mAtUserId, msg.toString(), new Listener<ReviewNewsBean>() {
                @Override
                public void onNext(Controller controller, ReviewNewsBean reviewNewsBean, Object... returnMark) {
                    super.onNext(controller, reviewNewsBean, returnMark);
                    ToastUtils.show(getActivity(), "发送成功");
                    UserBean atUser = null;
                    if (mNewsReviewBean != null) {
                        atUser = mNewsReviewBean.user;
                    }
                    // Adds the new review to the list locally with the id and floor from the
                    // response, and raises the count by one. For a reply, the at-user is the
                    // replied review's author.
                    mNewsVideoReviewFragment.addReview(reviewNewsBean.reviewId, atUser, msg.toString(), reviewNewsBean.floor);
                    setCommentView(mReviewNum + 1);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    ToastUtils.show(getActivity(), exception.getDetail());
                }
            });
            // The bar switches back to a plain comment right after sending; the callbacks above
            // still use this listener's own fields.
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("添加评论");
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
        }
    }

    /**
     * Back first leaves fullscreen, then lets the input bar consume it. Only when neither applies
     * does the page handle it normally.
     */
    @Override
    public void onBackPressed() {
        if (mMediaController.isFullScreen()) {
            mMediaController.setFullScreen(false);
        } else {
            if (!mCommentInputBar.onBackKeyDown()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Exactly two pages: 0 is the review fragment and 1 the recommendation fragment.
     */
    private class NewsVideoPageAdapter extends FragmentPagerAdapter {
        public NewsVideoPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mNewsVideoReviewFragment : mNewsRecommendVideoFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call can return a fragment the FragmentManager already holds without
            // calling getItem. The fields are therefore repointed to it, and the review fragment
            // gets the reply listener again.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mNewsVideoReviewFragment = (NewsVideoReviewFragment) fragment;
                mNewsVideoReviewFragment.setReplyEventListener(NewsVideoDetailActivity.this);
            } else {
                mNewsRecommendVideoFragment = (NewsRecommendVideoFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
