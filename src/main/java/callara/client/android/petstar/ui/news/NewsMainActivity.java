/*
 * Shows news categories as a horizontal tab strip kept in step with a ViewPager of per-category
 * list fragments, and hosts one shared video overlay that the list fragments place over an item
 * through playVideo and move with the scroll listener they get from getOnScrollerListener.
 * Category data is loaded in onCheckData through NewsController (cache callbacks first, then
 * network), and is later replaced by a NewCatesUpdateEvent or re-selected after the category
 * editor returns. mNewsColumnBeans is the master list, both adapters hold copies of it, and
 * mCurrSelColumnId marks the highlighted tab. The static read list is loaded in onPostCreate and
 * written back in onRelease. Leaving the screen may first offer a home-screen shortcut dialog and
 * may restart the launcher flow when MainActivity is not open.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.NewsCatesBean;
import callara.client.android.library.bean.NewsReadStatusBean;
import callara.client.android.library.bean.NewsVideoBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NewsCatesListBean;
import callara.client.android.library.http.bean.NewsReadListBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.NewCatesUpdateEvent;
import callara.client.android.petstar.ui.event.NewsRefreshEvent;
import callara.client.android.petstar.ui.event.NewsVideoPlayCountEvent;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.setting.NewsSettingActivity;
import callara.client.android.petstar.ui.video.UniversalMediaController;
import callara.client.android.petstar.ui.video.UniversalPannel;
import callara.client.android.petstar.ui.video.UniversalVideoView;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.CustomBottomView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.shortcut.ShortcutSuperUtils;
import callara.client.android.utils.shortcut.ShortcutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Activity that owns the tab strip, the page adapter, the full-screen handling of the video
 * overlay, and the exit path with its shortcut prompt.
 */
public class NewsMainActivity extends PetstarActivity {
    private LoadingView mLoadingView;
    private ImageView mAddImg;
    private View mViewLine;
    private RecyclerView mRecyclerView;
    private NewsColumnAdapter mColumnAdapter;
    private ViewPager mViewPager;
    private NewsColumnFragmentAdapter mFragmentAdapter;
    private CustomBottomView mCustomBottomView;
    private TitleBar mTitleBar;

    private UniversalVideoView mVideoView;
    private UniversalMediaController mMediaController;
    private UniversalPannel mMediaPannel;
    private View mVideoLayout;

    /**
     * Category id of the selected tab; it stays 0 until a selection is made. bindData compares
     * each tab against it to decide the highlight, and it is written by selColumnChange and
     * onActivityResult.
     */
    private long mCurrSelColumnId = 0;


    /**
     * Master category list. The adapters copy it in setData, so after changing it the code must
     * call setData again (or build a new adapter) before either view shows the change.
     */
    private final List<NewsCatesBean> mNewsColumnBeans = new ArrayList<>();
    /**
     * Request code used to open NewsCategoryActivity and matched again in onActivityResult.
     */
    private static final int REQUESR_CATES = 1;
    public static final String IS_LAUNCH_FROM_RECOMMEND = "isLaunchFromRecommend";
    /**
     * Last complete category result. It is handed to the category editor through getCatesList and
     * is null until the first load succeeds.
     */
    private NewsCatesListBean mCatesListBean;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Page that was selected last. It starts at 0, and it lets onPageSelected stop the video only
     * when the page really changes.
     */
    private int mLastViewPagerPosition;
    /**
     * The inline geometry of the video overlay. playVideo sets it, setFullscreen saves it again
     * before it switches to MATCH_PARENT, and setNoFullScreen restores it. The scroll listener
     * also uses mLastVideoHeight to tell when the overlay has left the top.
     */
    private int mLastTopMargin;
    private int mLastVideoWidth;
    private int mLastVideoHeight;

    /**
     * Created lazily by playVideo and acquired when playback starts. It is released in onPause,
     * and also after completion or stopPlayVideo.
     */
    private PowerManager.WakeLock mScreenWakeLock;

    public static boolean isPlayVideoInMobileNet = false;
    /**
     * Read-status list shared by every instance. initLocalReadNewsList replaces its contents in
     * place, and saveReadNewsList persists it when the activity is released.
     */
    public static ArrayList<NewsReadStatusBean> NEWS_READ_LIST = new ArrayList<>();
    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NewsMainActivity.class));
        }
    }
    /**
     * Handle for the category request in flight. It is cancelled before a new request starts and
     * again in onRelease, so callbacks from an older request cannot refresh the views.
     */
    private Controller mGetNewsCatesController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById in the init methods
        // reads from it.
        setContentView(R.layout.activity_news_home_page);
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initTipView();
        // After registration, onEventMainThread below receives NewCatesUpdateEvent. The matching
        // unregister happens in onRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initLocalReadNewsList();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void saveReadNewsList(){
        LogUtils.e("NewsMainActivity : saveReadNewsList");
        // The bean points at the static list itself, so it saves whatever the list holds at this
        // moment.
        NewsReadListBean mNewReadListBean = new NewsReadListBean();
        mNewReadListBean.newsReadList = NEWS_READ_LIST;
        NewsController.getInstance().saveLocaleNewsReadList(getLoginAccount(),mNewReadListBean);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if(mNewsColumnBeans.isEmpty()){
            if(mGetNewsCatesController != null)
                mGetNewsCatesController.cancelController();
            mGetNewsCatesController = NewsController.getInstance().getNewsCates(getLoginAccount(),
                    new Listener<NewsCatesListBean>() {
                        @Override
                        public void onCacheComplete(Controller controller, NewsCatesListBean result, Object... otherResults) {
                            // A result whose defaultList is null is ignored, and the current tabs
                            // stay as they are.
                            if(result != null && result.defaultList != null){
                                mCatesListBean = result;
                                refreshData(result);
                            }
                        }

                        @Override
                        public void onCacheFail(Controller controller) {
                            // Only the tab strip, the add button and the divider are hidden. The
                            // pager keeps its current visibility.
                            mLoadingView.setLoading(R.string.loading);
                            setViewsVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Controller controller, NewsCatesListBean result, Object... otherResults) {
                            mLoadingView.setLoading(false);
                            setViewsVisibility(View.VISIBLE);
                            if(result != null && result.defaultList != null){
                                mCatesListBean = result;
                                refreshData(result);
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // Each retry cancels the previous controller and registers a new
                            // listener, so only the latest request updates the views.
                            mLoadingView.setLoadFailVisible(true);
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    onCheckData();
                                }
                            });
                        }
                    });
        }

    }

    /**
     * Ignores null or empty updates. Otherwise it rebuilds both adapters and keeps the current
     * category selected if it still exists, falling back to position 0. For example, with ids [5,
     * 8, 9] and 8 selected, position 1 is chosen; if the selected id is gone, position 0 is chosen
     * and selColumnChange switches mCurrSelColumnId to 5.
     */
    public void onEventMainThread(NewCatesUpdateEvent event){
        if(event == null || event.newsCatesListBean == null || event.newsCatesListBean.defaultList == null
                || event.newsCatesListBean.defaultList.isEmpty()){
            return;
        }
        mCatesListBean = event.newsCatesListBean;
        mNewsColumnBeans.clear();
        mNewsColumnBeans.addAll(event.newsCatesListBean.defaultList);
        int currSelPosition = 0;
        for(int i = 0; i < mNewsColumnBeans.size(); i++){
            if(mNewsColumnBeans.get(i).categoryId == mCurrSelColumnId){
                currSelPosition = i;
                break;
            }
        }
        mColumnAdapter.setData(mNewsColumnBeans);
        mColumnAdapter.selColumnChange(currSelPosition, mNewsColumnBeans.get(currSelPosition));
        // A new pager adapter is used here instead of setData. FragmentStatePagerAdapter's default
        // getItemPosition keeps existing pages, so a reordered list would otherwise leave old
        // fragments at positions whose category has changed.
        mFragmentAdapter = new NewsColumnFragmentAdapter(getSupportFragmentManager());
        mFragmentAdapter.setData(mNewsColumnBeans);
        mViewPager.setAdapter(mFragmentAdapter);
        // Jumps straight to the chosen page without animation; the tab strip was already updated
        // by selColumnChange just above.
        mViewPager.setCurrentItem(currSelPosition, false);
    }

    /**
     * Returns null until the first category load succeeds.
     */
    public NewsCatesListBean getCatesList(){
        return mCatesListBean;
    }

    /**
     * Replaces the master list and pushes copies to both adapters. It does not change
     * mCurrSelColumnId or the pager position.
     */
    private void refreshData(NewsCatesListBean bean){
        mNewsColumnBeans.clear();
        mNewsColumnBeans.addAll(bean.defaultList);
        mColumnAdapter.setData(mNewsColumnBeans);
        mFragmentAdapter.setData(mNewsColumnBeans);
    }

    private void setViewsVisibility(int visibility){
        mAddImg.setVisibility(visibility);
        mRecyclerView.setVisibility(visibility);
        mViewLine.setVisibility(visibility);
    }

    /**
     * Sets up the title and the video views first. The adapters then start with the empty master
     * list, which onCheckData or the update event fills later.
     */
    private void initView(){
        initTitle();
        initVideoView();
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mAddImg = (ImageView) findViewById(R.id.img_add);
        mViewLine = findViewById(R.id.view_line);
        mColumnAdapter = new NewsColumnAdapter(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mColumnAdapter);

        mFragmentAdapter = new NewsColumnFragmentAdapter(getSupportFragmentManager());
        mFragmentAdapter.setData(mNewsColumnBeans);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mFragmentAdapter);
        // Keeps two pages on each side alive, and adds a 20-pixel gap between pages.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(20);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mVideoLayout.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
                    final int currentPosition = mViewPager.getCurrentItem();
                    final int width = mViewPager.getWidth();
                    if (currentPosition == position) {
                        layoutParams.leftMargin = -positionOffsetPixels;
                        layoutParams.rightMargin = 0;
                    } else if (currentPosition == position + 1) {
                        layoutParams.leftMargin = width - positionOffsetPixels;
                        layoutParams.rightMargin = 0;
                    }
                    mVideoLayout.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position != mLastViewPagerPosition) {
                    stopPlayVideo();
                    mLastViewPagerPosition = position;
                }
                NewsCatesBean catesBean = null;
                if(position < mNewsColumnBeans.size()){
                    catesBean = mNewsColumnBeans.get(position);
                }
                mColumnAdapter.selColumnChange(position, catesBean);
                if(catesBean != null){
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", catesBean.categoryId);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12209, params));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // Opens the category editor with the current selection and category list. The chosen id
        // comes back through onActivityResult under REQUESR_CATES.
        mAddImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NewsCategoryActivity.launch(getActivity(), mCurrSelColumnId, getCatesList(), REQUESR_CATES);
            }
        });
    }

    /**
     * Sizes the video view and its controller to the full screen width at 16:9 using integer
     * division. For example, a width of 1080 gives 1080 * 9 / 16 = 607. The callback switches the
     * layout when the controller toggles full screen.
     */
    private void initVideoView() {
        mVideoLayout = findViewById(R.id.video_layout);
        mVideoView = (UniversalVideoView) findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) findViewById(R.id.media_controller);
        mMediaPannel = (UniversalPannel) findViewById(R.id.media_pannel);
        mScreenWidth = ScreenUtils.getScreenWidth(getContext());
        mScreenHeight = ScreenUtils.getScreenHeight(getContext());


        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams.width = mScreenWidth;
        layoutParams.height = (mScreenWidth * 9) / 16;
        mVideoView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams1.width = mScreenWidth;
        layoutParams1.height = (mScreenWidth * 9) / 16;
        mMediaController.setLayoutParams(layoutParams1);
        mMediaController.setMediaPannel(mMediaPannel);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isFullscreen) {
                if (isFullscreen) {
                    setFullscreen();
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
            public void onCompletion(IMediaPlayer mp) {
                // On completion in full screen, playback only drops back to inline size and the
                // overlay stays shown. Inline, the overlay is closed and hidden.
                if (mMediaController.isFullScreen()) {
                    mVideoView.setFullscreen(false);
                    LogUtils.e("onCompletion  NOT FULL SCREEN");
                } else {
                    onVideoComplete();
                    LogUtils.e("onCompletion   FULL SCREEN");
                }
                /**
                 延迟15s后释放屏幕唤醒锁，允许屏幕锁定。
                 */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mScreenWakeLock != null && mScreenWakeLock.isHeld()){
                            mScreenWakeLock.release();
                        }
                    }
                },15000);
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {//播放出错时候的code，动作
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled after the overlay has been stopped.
                stopPlayVideo();
                return true;
            }
        });
    }

    /**
     * On the first full-screen entry for the current account, shows a tip overlay that closes when
     * tapped. Both the account-prefixed key and the plain key are cleared. Before switching to
     * MATCH_PARENT, the method saves the current inline size and top margin into the mLast fields
     * so setNoFullScreen can restore them.
     */
    private void setFullscreen() {
        if (ClientUtils.isFirstOpenApp(getContext(),getLoginAccount().getUuid() + "news_video_fullscreen_tip")) {
            ClientUtils.setFirstOpenApp(getContext(),"news_video_fullscreen_tip", false);
            ClientUtils.setFirstOpenApp(getContext(),getLoginAccount().getUuid() + "news_video_fullscreen_tip", false);
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) findViewById(R.id.news_video_fullscreen_tip).getLayoutParams();
            layoutParams1.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.height = FrameLayout.LayoutParams.MATCH_PARENT;
            findViewById(R.id.news_video_fullscreen_tip).setLayoutParams(layoutParams1);
            findViewById(R.id.news_video_fullscreen_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.news_video_fullscreen_tip).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    findViewById(R.id.news_video_fullscreen_tip).setVisibility(android.view.View.GONE);
                }
            });
        }

        mMediaController.setWardEnable(true);
        // Brought to the front so the full-screen video covers the tab strip and the title.
        mVideoLayout.bringToFront();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        mLastVideoWidth = layoutParams.width;
        mLastVideoHeight = layoutParams.height;
        mLastTopMargin = layoutParams.topMargin;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        mVideoLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams2.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams2.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(layoutParams2);

        FrameLayout.LayoutParams layoutParams21 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
        layoutParams21.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams21.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mMediaController.setLayoutParams(layoutParams21);

        // Rescales after a 200 ms delay, so the new layout params have had a layout pass before
        // scaleVideoSize measures.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoView.scaleVideoSize();
            }
        }, 200);

    }

    /**
     * Restores the inline size and top margin saved earlier. The bringToFront calls run in order
     * (loading view, then video, then top_layout), which leaves top_layout above the video and the
     * video above the loading view.
     */
    private void setNoFullScreen(){
        findViewById(R.id.news_video_fullscreen_tip).setVisibility(View.GONE);

        mMediaController.setWardEnable(false);
        mLoadingView.bringToFront();
        mVideoLayout.bringToFront();
        findViewById(R.id.top_layout).bringToFront();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        layoutParams.width = mLastVideoWidth;
        layoutParams.height = mLastVideoHeight;
        layoutParams.topMargin = mLastTopMargin;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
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
     * Closes and hides the overlay and resets the stacking order. Unlike stopPlayVideo, it does
     * not reset the controller's full-screen state or schedule a wake-lock release; the completion
     * listener does that.
     */
    private void onVideoComplete() {
        mVideoView.closePlayer();
        mVideoLayout.setVisibility(View.GONE);
        mLoadingView.bringToFront();
        mVideoLayout.bringToFront();
        findViewById(R.id.top_layout).bringToFront();
    }

    /**
     * Called with an item's on-screen y and size. First it sends the play-count request and posts
     * the returned count, or -1 when the result is null, in a NewsVideoPlayCountEvent. The overlay
     * then takes the full screen width at the given height and y. newsVideoBean must be non-null,
     * and the isHeld check keeps repeated calls from acquiring the wake lock more than once.
     */
    public void playVideo(int y, int width, int height, String title, final long newsId, NewsVideoBean newsVideoBean) {
        NewsController.getInstance().newsVideoPlay(getLoginAccount(), newsId, new Listener<Long>() {
            @Override
            public void onNext(Controller controller, Long result, Object... otherResults) {
                EventBusUtil.getInstance().getCommonEventBus().post(new NewsVideoPlayCountEvent(newsId, result == null ? -1 : result.longValue()));
            }
        });
        // These values become the restore point for leaving full screen and the limit used by the
        // scroll listener.
        mLastVideoWidth = width;
        mLastVideoHeight = height;
        mLastTopMargin = y;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
        layoutParams.width = mScreenWidth;
        layoutParams.height = height;
        layoutParams.topMargin = y;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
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
        if (mScreenWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, NewsVideoDetailActivity.class.getName());
        }
        if (!mScreenWakeLock.isHeld()) {
            mScreenWakeLock.acquire();
        }
    }

    /**
     * Acts only while the video is playing, so a paused overlay stays visible. It schedules the
     * wake-lock release with the same 15000 delay used on completion, leaves full screen through
     * the controller, then closes and hides the overlay.
     */
    public void stopPlayVideo() {
        if (mVideoView.isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mScreenWakeLock != null && mScreenWakeLock.isHeld()){
                        mScreenWakeLock.release();
                    }
                }
            },15000);
            mMediaController.setFullScreen(false);
            mVideoView.closePlayer();
            mVideoLayout.setVisibility(View.GONE);
            mLoadingView.bringToFront();
            mVideoLayout.bringToFront();
            findViewById(R.id.top_layout).bringToFront();
        }
    }

    /**
     * Shifts the overlay against the list scroll so it follows its item. For example, topMargin
     * 400 with dy = 150 becomes 250. Playback stops once the overlay is fully above the top
     * (topMargin <= -height, such as -607) or its top edge reaches the screen height.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mVideoLayout.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
                relativeLayout.topMargin -= dy;
                mVideoLayout.setLayoutParams(relativeLayout);
                if (relativeLayout.topMargin <= -mLastVideoHeight
                        || relativeLayout.topMargin >= mScreenHeight) {
                    stopPlayVideo();
                }
            }
        }
    };

    /**
     * Handed to the list fragments, so that scrolling any list moves the one overlay owned by this
     * activity.
     */
    public RecyclerView.OnScrollListener getOnScrollerListener() {
        return mOnScrollListener;
    }

    /**
     * Inner adapter for the tab strip. It reads and writes the activity's mCurrSelColumnId,
     * mRecyclerView and mViewPager directly.
     */
    private class NewsColumnAdapter extends RecyclerView.Adapter<NewsColumnAdapter.NewColumnViewHolder> {

        private List<NewsCatesBean> mAdapterNewsColumnBeans;
        private LayoutInflater mLayoutInflater;

        public NewsColumnAdapter(Context mContext){
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        /**
         * Keeps its own copy of the list; null becomes an empty list. It notifies the strip so
         * every tab rebinds.
         */
        public void setData(List<NewsCatesBean> newsColumnBeans){
            if(newsColumnBeans == null){
                mAdapterNewsColumnBeans = new ArrayList<>();
            }else{
                mAdapterNewsColumnBeans = new ArrayList<>(newsColumnBeans);
            }
            notifyDataSetChanged();
        }
        @Override
        public NewColumnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewColumnViewHolder(mLayoutInflater.inflate(R.layout.item_news_column,null));
        }

        @Override
        public void onBindViewHolder(NewColumnViewHolder holder, int position) {
            holder.bindData(mAdapterNewsColumnBeans.get(position),position);
        }

        /**
         * Scrolls the strip, records the new category id when the bean is non-null, and rebinds
         * every tab so the highlight moves.
         */
        public void selColumnChange(int position, NewsCatesBean bean) {
            scrollToSelPosition(position);
            if(bean != null){
                mCurrSelColumnId = bean.categoryId;
            }
            mColumnAdapter.notifyDataSetChanged();
        }

        /**
         * 滚动到选中的栏目，并尽量让其相邻的一项也可见
         */
        public void scrollToSelPosition(int position){
            // The first and last tabs scroll to themselves. For any other tab, the neighbour on
            // the far side of the visible centre is the target. Example: fully visible items 2 to
            // 6 give a centre of 4, so position 5 targets 6 and position 3 targets 2. Bringing
            // that neighbour into view also shows the selected tab.
            int scrollPostion;
            if(position == 0 || position == mAdapterNewsColumnBeans.size() - 1){
                scrollPostion = position;
            }else{
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisiblePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                int centerVisiblePosition = (lastVisiblePosition + firstVisiblePosition)/2;
                if(position > centerVisiblePosition){
                    scrollPostion = position + 1;

                }else{
                    scrollPostion = position - 1;
                }
            }
            mRecyclerView.getLayoutManager().scrollToPosition(scrollPostion);
        }

        @Override
        public int getItemCount() {
            // Zero until setData has been called.
            return mAdapterNewsColumnBeans == null ? 0 :mAdapterNewsColumnBeans.size();
        }

        /**
         * Keeps the bean and position from the last bind, and the click handler uses them.
         */
        class NewColumnViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView mTvColumn;
            public NewsCatesBean mColumnBean;
            public int mItemPosition = 0;
            public NewColumnViewHolder(View itemView) {
                super(itemView);
                mTvColumn = (TextView) itemView.findViewById(R.id.tv_news_column_item);
                mTvColumn.setOnClickListener(this);
            }
            /**
             * The selected tab gets the selected state and 18sp text; all others get 16sp. A null
             * bean leaves the holder showing its previous data.
             */
            public void bindData(NewsCatesBean bean,int position){
                if(bean != null){
                    mColumnBean = bean;
                    mItemPosition = position;
                    mTvColumn.setText(bean.categoryName);
                    if (mCurrSelColumnId == mColumnBean.categoryId) {
                        mTvColumn.setSelected(true);
                        mTvColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    } else {
                        mTvColumn.setSelected(false);
                        mTvColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                if (mCurrSelColumnId == mColumnBean.categoryId) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new NewsRefreshEvent(mColumnBean));
                } else {
                    selColumnChange(mItemPosition, mColumnBean);
                    mViewPager.setCurrentItem(mItemPosition, false);
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", mColumnBean.categoryId);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12215, params));
                }
            }
        }
    }

    /**
     * The back button finishes only when no shortcut dialog was shown, because the dialog's
     * buttons finish the activity themselves. Before finishing, it may restart the launcher flow.
     */
    private void initTitle(){
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(getString(R.string.your_pet_news));
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if(!isShowAddShortCutDialog()){
                    isNeedLauncherToMain();
                    finish();
                }
            }
        });
        mTitleBar.setRightView(R.drawable.selector_ic_setting);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NewsSettingActivity.launch(getActivity());
            }
        });
        mTitleBar.setRightImageView(R.drawable.selector_ic_search);
        mTitleBar.setRightImageViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NewsSearchActivity.launch(NewsMainActivity.this);
            }
        });
    }
    @Override
    protected void onRelease() {
        super.onRelease();
        saveReadNewsList();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        mVideoView.closePlayer();
        if(mGetNewsCatesController != null){
            mGetNewsCatesController.cancelController();
            mGetNewsCatesController = null;
        }
        if(mNewsColumnBeans != null){
            mNewsColumnBeans.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data == null){
            return;
        }
        if(requestCode == REQUESR_CATES && resultCode == 17){
            long categoryId = data.getLongExtra("categoryId", 0);
            int currSelPosition = 0;
            boolean hasCategoryId = false;
            for(int i = 0; i < mNewsColumnBeans.size(); i++){
                if(mNewsColumnBeans.get(i).categoryId == categoryId){
                    currSelPosition = i;
                    hasCategoryId = true;
                    mCurrSelColumnId = categoryId;
                    break;
                }
            }
            if(hasCategoryId){
                mColumnAdapter.notifyDataSetChanged();
                mColumnAdapter.selColumnChange(currSelPosition, mNewsColumnBeans.get(currSelPosition));
                mViewPager.setCurrentItem(currSelPosition, false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mScreenWakeLock != null && mScreenWakeLock.isHeld()){
            mScreenWakeLock.release();
        }
        stopPlayVideo();
    }

    /**
     * Only the cache callbacks are handled. A non-null list replaces the static list's contents in
     * place, so any other holder of NEWS_READ_LIST sees the update.
     */
    private void initLocalReadNewsList(){
        NewsController.getInstance().getLocalNewsReadList(getLoginAccount(),new Listener<NewsReadListBean>(){
            @Override
            public void onCacheComplete(Controller controller, NewsReadListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                if(result != null && result.newsReadList != null){
                    NEWS_READ_LIST.clear();
                    NEWS_READ_LIST.addAll(result.newsReadList);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mMediaController.isFullScreen()) {
            mMediaController.setFullScreen(false);
        } else if(mCustomBottomView != null && mCustomBottomView.isShowing()){
            mCustomBottomView.dismiss();
        }else {
            if (!isShowAddShortCutDialog()) {
                isNeedLauncherToMain();
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the shortcut dialog only when both stored flags say the news screen has not been
     * launched before and no shortcut has been set. The not-first flag is written right after
     * showing, before any button is pressed. It returns true so callers skip their own finish,
     * since both buttons finish the activity; the statistics type is 1 for create and 2 for
     * cancel.
     */
    private boolean isShowAddShortCutDialog() {
        boolean isShow = false;
        if(!LocalSystemStore.getInstance().isNotFirstLauncherNews(getContext()) && !LocalSystemStore.getInstance().isSetNewsLauncherShortcut(getContext())) {
            getDialogModule().showTwoButtonDialog(getString(R.string.create_news_short_cut_in_desk), getString(R.string.create),
                    getString(R.string.cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            addShortcut();
                            addShortCutStaticEvent(1);
                            finish();
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            addShortCutStaticEvent(2);
                            finish();
                        }
                    });
            LocalSystemStore.getInstance().setNotFirstLauncherNews(getContext());
            isShow = true;
        }
        return isShow;
    }

    private void addShortCutStaticEvent(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10128, params));
    }

    /**
     * When ActivitiesHelper reports no MainActivity, it closes every tracked activity and starts
     * LauncherActivity, so leaving this screen enters the app's launcher flow.
     */
    private void isNeedLauncherToMain(){
        if(!ActivitiesHelper.getInstance().hasActivity(MainActivity.class)){
            ActivitiesHelper.getInstance().closeAll();
            LauncherActivity.launcherActivity(this);
        }
    }

    /**
     * The shortcut flag is set only if addShortcutTest returns normally. Any exception is caught,
     * so the dialog callback still goes on to finish.
     */
    private void addShortcut() {
        if(!LocalSystemStore.getInstance().isSetNewsLauncherShortcut(getContext())) {
            try {
                addShortcutTest();
                LocalSystemStore.getInstance().setNewsLauncherShortcut(getContext());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Checks for an existing shortcut with the same label literal and an equivalent intent before
     * adding one, so repeated calls do not add duplicates.
     */
    public void addShortcutTest() {
        if (!ShortcutSuperUtils.isShortCutExist(this, "有宠资讯",
                getShortCutIntent())) {
            ShortcutUtils.addShortcut(this, getShortCutIntent(), "有宠资讯", false, BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launch_news));
        }
    }

    /**
     * A fresh explicit MAIN/LAUNCHER intent to NewsLauncherActivity is built on each call, so the
     * existence check and the add both compare intents with the same action, category, flags and
     * target.
     */
    private Intent getShortCutIntent() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.setClass(this, NewsLauncherActivity.class);
        return shortcutIntent;
    }

    private void initTipView() {
        //application白名单弹窗提示
        if (ClientUtils.isFirstOpenApp(getContext(),"open_application_white_list_notice_tip") && DeviceUtils.isNeedNotice()) {
            ClientUtils.setFirstOpenApp(getContext(),"open_application_white_list_notice_tip", false);
            // 打开application白名单弹窗提示
            showOpenNoticeDialog();
        }
    }

    /**
     * Builds the sheet after the 300 delay from an HTML resource string. The view is kept in
     * mCustomBottomView so onBackPressed can dismiss it.
     */
    public void showOpenNoticeDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence charSequence = Html.fromHtml(getNoticeString());
                mCustomBottomView = CustomBottomView.createBuilder(getContext(),getSupportFragmentManager()).setContent(charSequence).show();
            }
        }, 300);

    }

    /**
     * Picks a manufacturer-specific resource string. The checks run in order and the first match
     * wins; a device that matches none keeps the initial value.
     */
    private String getNoticeString() {
        String contentStr = "";
        if (DeviceUtils.isXiaomiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_xiaomi_brand);
        } else if(DeviceUtils.isHuaweiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_huawei_brand);
        } else if(DeviceUtils.isLenovoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_lenovo_brand);
        } else if(DeviceUtils.isVivoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_vivo_brand);
        } else if(DeviceUtils.isCoolpad()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_coolpad_brand);
        } else if(DeviceUtils.isSamsungBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_samsung_brand);
        } else if(DeviceUtils.isSmartisanBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_smartisan_brand);
        } else if(DeviceUtils.isMeizuBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_meizu_brand);
        } else if(DeviceUtils.isOppoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_oppo_brand);
        }
        return contentStr;
    }

    /**
     * Pager adapter that builds one NewsListFragment per category. FragmentStatePagerAdapter saves
     * and destroys fragments outside the offscreen limit, and setData keeps a private copy of the
     * list.
     */
    private class NewsColumnFragmentAdapter extends FragmentStatePagerAdapter {
        private List<NewsCatesBean> mAdapterNewsColumnBeans;
        public NewsColumnFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(List<NewsCatesBean> newsColumnBeans){
            if(newsColumnBeans == null){
                mAdapterNewsColumnBeans = new ArrayList<>();
            }else{
                mAdapterNewsColumnBeans = new ArrayList<>(newsColumnBeans);
            }
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment for the category at this position whenever the pager needs
            // one it does not hold.
            return NewsListFragment.getInstance(mAdapterNewsColumnBeans.get(position));
        }

        @Override
        public int getCount() {
            return mAdapterNewsColumnBeans == null ? 0 : mAdapterNewsColumnBeans.size();
        }
    }
}
