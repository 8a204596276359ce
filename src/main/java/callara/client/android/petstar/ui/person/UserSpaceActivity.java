/*
 * Shows one user's space: a pull-to-zoom header with the cover image and profile, and below it a
 * 4-column grid that switches between three tabs (shares, pets, info) through one shared adapter.
 * Profile data comes from UserController and share pages from ShareController; their listeners
 * write into mUserInfoBean and the adapter, and then refresh the header, title bar and cover. The
 * cover image is fetched through DownloadController and shown once the file is complete on disk.
 * Event bus handlers keep the cached bean in step with follow, block, cover and account changes
 * made elsewhere. The header, adapter and listeners are built in onCreate, registrations happen in
 * onPostCreate, and onRelease undoes them.
 */
package callara.client.android.petstar.ui.person;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.FrescoUtils;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnBlackEvent;
import callara.client.android.library.events.UnSpecialAttentionEvent;
import callara.client.android.library.events.person.CoverUpdateEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.person.other.UserInfoSettingActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PersonInfoHeadView;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.petstar.ui.share.ISharePushMore;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.androidviewhover.BlurLayout;
import callara.client.android.uilibrary.drawable.SelectDrawable;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomBase;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;
import callara.client.android.uilibrary.stickyrecyclerview.GridSpacesItemDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ScrollerUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class UserSpaceActivity extends PetstarActivity implements UserSpaceInfoAdapter.OnSharesAdapterListener, IShareLoadMore {

    /**
     * Public request code; this class does not read it, and onActivityResult handles every request
     * code the same way.
     */
    public static final int REQUEST_SET_USER_INFO = 409;

    /**
     * Tab ids stored in mShowTab and mCurrentTab and compared against them when choosing which
     * adapter mode and item decoration to use.
     */
    public static final int TAB_SHARES = 0;
    public static final int TAB_PETS = 1;
    public static final int TAB_INFO = 2;

    /**
     * Tab asked for through the "showTab" extra. It is only read once, in onCreate, to pick the
     * starting tab.
     */
    private int mShowTab = TAB_SHARES;
    /**
     * Tab on screen now. Click handlers compare against it so that tapping the active tab does
     * nothing, and the refresh paths use it to decide whether to notify the adapter.
     */
    private int mCurrentTab = TAB_SHARES;

    /**
     * Loading states passed to the adapter's notifyLoadingStateChangeOn* methods for each tab.
     * NONE means content is present, NODATA means the load finished with nothing, and FAIL means
     * the request failed.
     */
    public static final int LOAD_STATUS_NONE = -1;
    public static final int LOAD_STATUS_LOADING = 0;
    public static final int LOAD_STATUS_NODATA = 1;
    public static final int LOAD_STATUS_FAIL = 2;

    /**
     * Opens the space of uid from activity and does nothing when activity is null. In the normal
     * range it either brings an existing UserSpaceActivity for the same uid back to the front or
     * starts a new one with the uid and user extras, without a showTab extra, so onCreate falls
     * back to TAB_SHARES.
     */
    public static void launch(Activity activity, final long uid, UserBean user) {
        if (activity != null) {
            // Reserved uids open the special space page instead
            if (uid >= 1 && uid <= 20000) {
                SpecialSpaceActivity.launch(activity, uid, user);
            } else {
                // Return to an already open space of the same user
                List<Activity> activities = ActivitiesHelper.getInstance().getTargetActivity(UserSpaceActivity.class);
                if (activities != null) {
                    for (Activity otherActivity : activities) {
                        // The cast holds because the helper was asked only for instances of
                        // UserSpaceActivity.
                        UserSpaceActivity userSpaceActivity = (UserSpaceActivity) otherActivity;
                        if (userSpaceActivity.getUid() == uid) {
                            // closeToTarget is expected to close the activities stacked above the
                            // match, so the user goes back to the old page and does not get a
                            // second copy of it.
                            ActivitiesHelper.getInstance().closeToTarget(otherActivity);
                            return;
                        }
                    }
                }

                // The "user" extra lets onPostCreate draw the name and avatar at once, before the
                // full profile arrives.
                activity.startActivity(new Intent(activity, UserSpaceActivity.class)
                        .putExtra("uid", uid).putExtra("user", user));
            }
        }
    }

    /**
     * Same routing as the three-argument launch, but it also passes showTab so onCreate can open
     * on the pets or info tab. When a page for this uid already exists, showTab is dropped and
     * that page keeps whatever tab it was on.
     */
    public static void launch(Activity activity, final long uid, UserBean user, int showTab) {
        if (activity != null) {
            if (uid >= 1 && uid <= 20000) {
                SpecialSpaceActivity.launch(activity, uid, user);
            } else {
                List<Activity> activities = ActivitiesHelper.getInstance().getTargetActivity(UserSpaceActivity.class);
                if (activities != null) {
                    for (Activity otherActivity : activities) {
                        UserSpaceActivity userSpaceActivity = (UserSpaceActivity) otherActivity;
                        if (userSpaceActivity.getUid() == uid) {
                            ActivitiesHelper.getInstance().closeToTarget(otherActivity);
                            return;
                        }
                    }
                }

                activity.startActivity(new Intent(activity, UserSpaceActivity.class)
                        .putExtra("uid", uid).putExtra("user", user).putExtra("showTab", showTab));
            }
        }
    }

    /**
     * Full profile of the shown user. It is null until the cache or network replies, and every
     * action that needs profile data checks it first. It survives recreation through the "data"
     * key in onSaveInstanceState.
     */
    private UserInfoBean mUserInfoBean;

    /**
     * Uid taken from the intent. Any value of 0 or below, including the -1 default when the extra
     * is missing, makes onCreate finish at once.
     */
    private long mUserId;
    private PersonInfoHeadView mUserInfoHeadView;
    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private PullToZoomRecyclerViewEx mPullToZoomRecyclerViewEx;
    private RecyclerView mListView;

    private UserSpaceInfoAdapter mAdapter;
    private RecyclerViewAttacher mLoadMoreAttach;

    private View mTabSwitchLayout;
    private View mTabShare;
    private View mTabPet;
    private View mTabInfo;

    private View mProgressView;
    private View mLoadView;
    private LinearLayout mSendMsgTextViewLayout;

    /**
     * True when the shown uid is the logged-in account. It hides the send-message bar, chooses the
     * title bar's right button, and gates cover events and the background tip.
     */
    private boolean isMe;

    /**
     * Header height is screenWidth * 32 / 45. For example, a 1080 px wide screen gives 768.
     */
    private int mHeadHeight;
    /**
     * How far the header scrolls before it sits under the title bar: mHeadHeight minus the
     * title-plus-status-bar height. With a 768 header and a 200 bar this is 568. onScrolled
     * compares the header offset against thirds of this value.
     */
    private int mScrollHeight;

    private SimpleDraweeView mHeadBackgroundIcon;
    private View mHeadBackgroundLayout;

    private View mZoomView;
    private SimpleDraweeView mIconBgImageView;

    private BlurLayout mBlurLayout;
    private ActionShareView mActionShareView;

    /**
     * Last cover Uri shown, either the default drawable or a downloaded file. It is the fallback
     * while a new cover downloads, and setImage uses it as the low-resolution placeholder.
     */
    private Uri mLastCoverUri;

    /**
     * Whether the server reported more shares than the adapter holds. switchToSharesTab copies it
     * back into the load-more attacher, because the other tabs turn load-more off.
     */
    private boolean isHasMore;
    /**
     * Set by the shares listener's onStart and cleared in onNext and onError. The Mugen callback
     * and loadMore() read it so they do not start a second page request while one is in flight.
     */
    private boolean isLoading;
    /**
     * False until the first share response arrives. It makes the automatic jump to the pets or
     * info tab on an empty share list happen only once.
     */
    private boolean isInitial = false;
    /**
     * Paging cursor sent to getUserShares. refreshSharesData resets it to 0, and each reply
     * replaces it with result.time. A value of 1 or below marks the current request as the first
     * page, so its data replaces the list instead of being appended.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 32;

    /**
     * Grid spacing decoration (3px dimension, 4 columns). It is attached only while the shares tab
     * is shown and removed for pets and info.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Handles of the in-flight profile and share requests. Each new request cancels the older one
     * first, and onRelease cancels both.
     */
    private Controller mLastDetailController;
    private Controller mLastSharesController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved profile is restored, so onCheckData can skip fetching it
        // again and only reload shares if the adapter is empty.
        if (savedInstanceState != null) {
            mUserInfoBean = (UserInfoBean) savedInstanceState.getSerializable("data");
        }

        mShowTab = getIntent().getIntExtra("showTab", TAB_SHARES);

        mUserId = getIntent().getLongExtra("uid", -1);
        // isMe is worked out before the uid check, so it is already set when initView hides the
        // send-message bar.
        isMe = mUserId == getLoginAccount().getUid();
        if (mUserId <= 0) {
            finish();
            return;
        }

        // ThirdShareModule is registered here; getThirdShareModule() in share() depends on that.
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_other_space);

        // initView must run before the header setup below, because it sets mHeadHeight and
        // mPullToZoomRecyclerViewEx.
        initView();
        initTipView();

        mAdapter = new UserSpaceInfoAdapter(getContext());
        mAdapter.setOnSharesAdapterListener(this, this);
        mListView.setAdapter(mAdapter);

        // Header and zoom views are attached before the switchTo* call at the end, because
        // clearViewsVisibility reads the header view and the progress views are looked up inside
        // this header.
        mUserInfoHeadView = (PersonInfoHeadView) mLayoutInflater.inflate(R.layout.other_space_head_layout, null);
        mPullToZoomRecyclerViewEx.setHeaderView(mUserInfoHeadView);
        mPullToZoomRecyclerViewEx.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), mHeadHeight);
        mZoomView = mLayoutInflater.inflate(R.layout.other_space_zoom, null);
        mPullToZoomRecyclerViewEx.setZoomView(mZoomView);
        mProgressView = mUserInfoHeadView.findViewById(R.id.progress);
        mLoadView = mUserInfoHeadView.findViewById(R.id.load_view);
        mIconBgImageView = (SimpleDraweeView) mZoomView.findViewById(R.id.icon_bg);
        // Any showTab value other than TAB_PETS or TAB_INFO, including a missing extra, falls back
        // to the shares tab.
        if (mShowTab == TAB_PETS) {
            switchToPetsTab();
        } else if (mShowTab == TAB_INFO) {
            switchToInfoTab();
        } else {
            switchToSharesTab();
        }

    }

    /**
     * Read by launch() to find an already open page for the same uid.
     */
    public long getUid() {
        return mUserId;
    }

    /**
     * Builds the title bar, the 4-column grid, the tab buttons and the header background. It also
     * wires the load-more attacher, the scroll fade logic and the pull-to-refresh listener. It
     * runs before the adapter exists, so none of this setup may call mAdapter directly; the
     * callbacks only touch it later.
     */
    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        mPullToZoomRecyclerViewEx = (PullToZoomRecyclerViewEx) findViewById(R.id.user_space_pull_zoom_view);
        mListView = mPullToZoomRecyclerViewEx.getPullRootView();
        // Four columns here have to match the column count given to GridSpacesItemDecoration on
        // the next lines.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);

        mListView.setLayoutManager(manager);
        mItemDecoration = new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 4, true);

        mTabSwitchLayout = findViewById(R.id.head_layout);
        mTabShare = findViewById(R.id.tab_shares_layout);
        mTabPet = findViewById(R.id.tab_pets_layout);
        mTabInfo = findViewById(R.id.tab_info_layout);
        // The tab clicks go through the same onClick* methods the adapter listener uses, so the
        // no-op-when-active guard sits in one place.
        mTabShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickShares();
            }
        });
        mTabPet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickPets();
            }
        });
        mTabInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickInfo();
            }
        });

        mHeadHeight = ScreenUtils.getScreenWidth(getContext()) * 32 / 45;
        mScrollHeight = mHeadHeight - TitleBar.getTitleBarAndStatusBarHeight(getContext());
        mHeadBackgroundLayout = findViewById(R.id.head_background);
        mHeadBackgroundIcon = (SimpleDraweeView) findViewById(R.id.head_background_icon);
        RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) mHeadBackgroundLayout.getLayoutParams();
        iconLp.height = mHeadHeight;
        // A negative top margin of -mScrollHeight pushes the pinned background up so only its
        // bottom strip stays visible behind the title bar. With 768 and 568, the visible part is
        // 200 px, exactly the bar height, which lines up with the header image once it has
        // scrolled under.
        iconLp.topMargin = -mScrollHeight;
        mHeadBackgroundLayout.setLayoutParams(iconLp);

        mSendMsgTextViewLayout = (LinearLayout) findViewById(R.id.send_msg_layout);
        mSendMsgTextViewLayout.setVisibility(isMe ? View.GONE : View.VISIBLE);
        mSendMsgTextViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Tapping before the profile has loaded shows a "please wait" toast instead of
                // opening the chat, because the message screen needs mUserInfoBean.user.
                if (mUserInfoBean == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");
                } else {
                    UserMessageActivity.launch(getActivity(), mUserInfoBean.user);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13171));
                }
            }
        });

        // Mugen calls onLoadMore near the end of the list and skips the call while isLoading() is
        // true. Load-more starts off disabled; the first share response turns it on only if more
        // pages exist.
        mLoadMoreAttach = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadSharesData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The load-more offset is set to 5 on Wi-Fi and 2 otherwise, so the trigger point depends
        // on the connection.
        mLoadMoreAttach.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        mLoadMoreAttach.setLoadMoreEnabled(false);
        mLoadMoreAttach.start();
        mLoadMoreAttach.setOnScrollListener(ScrollerUtils.getOnScrollListener(new ScrollerUtils.ScrollListener() {
            @Override
            public void onScrolling() {
                // While the list scrolls, the send-message bar slides 300 px down, and it slides
                // back when scrolling ends.
                ObjectAnimator.ofFloat(mSendMsgTextViewLayout, "translationY", 0, 300).start();
            }

            @Override
            public void onScrollEnd() {
                ObjectAnimator.ofFloat(mSendMsgTextViewLayout, "translationY", 300, 0).start();
            }
        }, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                View viewPager = mPullToZoomRecyclerViewEx.getHeaderView();
                // The header offset is split into thirds of mScrollHeight. In the first third the
                // header stays opaque. In the middle third the header fades out. In the last third
                // the title fades in. Past mScrollHeight, or once the header is off screen, the
                // pinned tab bar and background appear. With mScrollHeight 568 the bounds are 189
                // and 378, and an offset of 473 gives title alpha (473 - 378) / 189 ≈ 0.5.
                int offset = mPullToZoomRecyclerViewEx.getHeaderOffset();
                if (offset < mScrollHeight && mPullToZoomRecyclerViewEx.isHeadVisible()) {
                    // (mScrollHeight) / 3 * 2 and mScrollHeight * 2 / 3 can differ by one pixel
                    // after integer division. At 568 both give 378.
                    if (offset >= (mScrollHeight) / 3 * 2) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        float alpha = 1f * (offset - (mScrollHeight * 2 / 3)) / (mScrollHeight / 3);
                        mTitleBar.getTitleView().setAlpha(alpha);
                        viewPager.setAlpha(0);
                    } else if (offset >= mScrollHeight / 3) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        float alpha = 1f * (offset - (mScrollHeight / 3)) / (mScrollHeight / 3);
                        mTitleBar.getTitleView().setAlpha(0);
                        viewPager.setAlpha(1 - alpha);
                    } else if (offset < mScrollHeight / 3) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        mTitleBar.getTitleView().setAlpha(0);
                        viewPager.setAlpha(1);
                    }
                } else {
                    mTabSwitchLayout.setVisibility(View.VISIBLE);
                    mHeadBackgroundLayout.setVisibility(View.VISIBLE);
                    mTitleBar.getTitleView().setAlpha(1);
                    viewPager.setAlpha(0);
                }

            }
        }));
        mPullToZoomRecyclerViewEx.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                // newScrollValue is negative while pulling down. Dividing by 100dp gives the
                // spinner's alpha and rotation; with 100dp = 300 px, a pull of -150 gives alpha
                // 0.5 and a 180° turn.
                float alpha = -newScrollValue * 1f / ScreenUtils.dp2px(getContext(), 100);
                mLoadView.setAlpha(alpha);
                mLoadView.setRotation(360 * alpha);
                mLoadView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPullZoomEnd(boolean isNeedRefresh) {
                // When the pull was far enough to refresh, the profile is always reloaded. Shares
                // are reloaded only while the shares tab is showing.
                if (isNeedRefresh) {
                    showProgress();
                    if (mCurrentTab == TAB_SHARES) {
                        refreshSharesData();
                        refreshData();
                    } else {
                        refreshData();
                    }

                } else {
                    // A pull released without refresh hides the spinner that onPullZooming made
                    // visible.
                    mLoadView.setAlpha(0);
                    mLoadView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The user passed in the intent fills in the title and header straight away, before the
        // full profile arrives. A null extra is ignored by refreshAccountBaseInfo.
        UserBean user = (UserBean) getIntent().getSerializableExtra("user");
        refreshAccountBaseInfo(user);
        DownloadController.getInstance().addListener(mDownloadListener);
        // Registration happens here and is undone in onRelease, so the onEventMainThread handlers
        // only fire between the two.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only what is missing. After recreation with a saved profile, only the share list
        // may need fetching. The progress spinner is shown if either part is missing.
        if (mUserInfoBean == null || mAdapter.isEmpty()) {
            showProgress();
            if (mUserInfoBean == null) {
                refreshData();
            }
            if (mAdapter.isEmpty()) {
                refreshSharesData();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open publish hover and consumes the key. Only when no hover is
        // showing does it go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBlurLayout != null && mBlurLayout.getHoverStatus() == BlurLayout.HOVER_STATUS.APPEARED) {
                mBlurLayout.dismissHover();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The hover is built lazily on first use and then reused on later calls.
     */
    public void showHover() {
        if (mBlurLayout == null) {
            initHover();
        }
        mBlurLayout.showHover();
    }

    private void initHover() {
        mBlurLayout = (BlurLayout) findViewById(R.id.blur_layout);
        View hover = LayoutInflater.from(this).inflate(R.layout.share_main_hover, null);
        if (Helper.isFullScreen()) {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.VISIBLE);
        } else {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.GONE);
        }

        ImageView photoImageButton = (ImageView) hover.findViewById(R.id.camera_icon);
        ImageView videoImageButton = (ImageView) hover.findViewById(R.id.video_icon);
        ImageView helpImageButton = (ImageView) hover.findViewById(R.id.album_icon);
        ImageView closeImageButton = (ImageView) hover.findViewById(R.id.close_icon);

        // Returning true consumes every touch on the blur overlay, so taps do not reach the list
        // underneath.
        mBlurLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mBlurLayout.setHoverView(hover);

        // Flip animations for the three action icons are added only when the device level is above
        // 1. The close icon's rotation is always added.
        if (DeviceYearUtils.getDeviceLevel(getContext()) > 1) {
            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.camera_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.camera_icon);
            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.video_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.video_icon);
            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.album_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.album_icon);
        }

        mBlurLayout.addChildAppearAnimatorWithRotate(hover, R.id.close_icon);
        mBlurLayout.addChildDisappearAnimatorWithRotate(hover, R.id.close_icon);
        photoImageButton.setOnClickListener(mHoverItemClickListener);
        videoImageButton.setOnClickListener(mHoverItemClickListener);
        helpImageButton.setOnClickListener(mHoverItemClickListener);
        closeImageButton.setOnClickListener(mHoverItemClickListener);
    }


    /**
     * Every hover button closes the hover before acting. Close only closes.
     */
    private View.OnClickListener mHoverItemClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            mBlurLayout.dismissHover();
            if (v.getId() == R.id.camera_icon) {
                getPickerModule().launchCameraToShareForResult(true);
            } else if (v.getId() == R.id.video_icon) {
                getPickerModule().launchRecorderToShare(true);
            } else if (v.getId() == R.id.album_icon) {
                getPickerModule().launchPickerToShareForResult(true);
            } else if (v.getId() == R.id.close_icon) {
            }
        }
    };

    /**
     * Undoes the registrations from onPostCreate and cancels pending profile and share requests,
     * so their listeners no longer update this page's views.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        DownloadController.getInstance().removeListener(mDownloadListener);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastDetailController != null) {
            mLastDetailController.cancelController();
        }
        if (mLastSharesController != null) {
            mLastSharesController.cancelController();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListView != null) {
            // Detaching the adapter lets the RecyclerView release its item views when the activity
            // is destroyed.
            mListView.setAdapter(null);
        }
    }

    /**
     * Resets the header to its unscrolled look: title hidden, header opaque, pinned tab bar
     * hidden. The switch methods call it because they also scroll back to the top.
     */
    public void clearViewsVisibility() {
        mTitleBar.getTitleView().setAlpha(0);
        mPullToZoomRecyclerViewEx.getHeaderView().setAlpha(1);
        mTabSwitchLayout.setVisibility(View.GONE);
    }

    /**
     * Restores load-more from isHasMore and puts back the grid spacing. onClickShares only calls
     * this when another tab was active, which stops the decoration being added twice in a row.
     */
    private void switchToSharesTab() {
        mCurrentTab = TAB_SHARES;
        clearViewsVisibility();
        mLoadMoreAttach.setLoadMoreEnabled(isHasMore);
        mListView.smoothScrollToPosition(0);
        mAdapter.switchToShares();
        refreshTabLayout();
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mListView.addItemDecoration(mItemDecoration);
    }

    /**
     * Pets and info have no paging, so load-more is turned off and the grid spacing is removed for
     * them.
     */
    private void switchToPetsTab() {
        mCurrentTab = TAB_PETS;
        clearViewsVisibility();
        mLoadMoreAttach.setLoadMoreEnabled(false);
        mAdapter.switchToPets();
        refreshTabLayout();
        mListView.smoothScrollToPosition(0);
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mListView.removeItemDecoration(mItemDecoration);
    }

    private void switchToInfoTab() {
        mCurrentTab = TAB_INFO;
        clearViewsVisibility();
        mLoadMoreAttach.setLoadMoreEnabled(false);
        mListView.smoothScrollToPosition(0);
        mAdapter.switchToInfo();
        refreshTabLayout();
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mListView.removeItemDecoration(mItemDecoration);
    }

    /**
     * Called again every time the profile arrives. Before that, the right button is hidden.
     * Afterwards it shows the name and either a "more" button leading to the user settings page
     * (other users) or a share button (own page).
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        if (mUserInfoBean == null) {
            mTitleBar.setRightViewIsGone();
        } else {
            mTitleBar.setTitleView(mUserInfoBean.user.getDisplayName());
            if (!isMe) {
                mTitleBar.setRightView(R.drawable.selector_ic_more);
                mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (mUserInfoBean == null) {
                            ToastUtils.show(getContext(), "正在获取数据,请稍候");
                        } else {
                            UserInfoSettingActivity.launch(UserSpaceActivity.this, mUserId, mUserInfoBean);
                        }
                    }
                });
            } else {
                mTitleBar.setRightView("分享");
                mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        showShareView();
                    }
                });
            }
        }

        // Returning true consumes touches on the title bar, so touches over it do not reach the
        // scrolling list beneath, which is drawn behind the translucent bar.
        mTitleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * The share sheet reports the chosen row's position, which downloadPicAndShare and share() map
     * to a target. Both the click and cancel callbacks clear mActionShareView.
     */
    private void showShareView() {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * Positions 0, 3 and 4 need a local picture file. They first download the 160 WebP version of
     * the avatar and fall back to the bundled logo file if there is no icon URL or the download
     * fails. Positions 1 and 2 go straight to share() with a null file. The method does nothing if
     * the profile is not loaded yet.
     */
    private void downloadPicAndShare(final int position) {
        if (mUserInfoBean != null && mUserInfoBean.user != null) {
            if (position == 0 || position == 4 || position == 3) {
                String icon = ImageDisplayer.getWebP160PicUrl(mUserInfoBean.user.icon);
                if (!TextUtils.isEmpty(icon)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), icon, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResults) {
                            share(result, position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                        }
                    });
                } else {
                    share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                }
            } else {
                share(null, position);
            }
        }
    }

    /**
     * Builds a title and a count-based summary from the profile, then sends a platform-specific
     * message with a share link built from the user's uid and code plus a per-platform source tag.
     * Positions 3 and 4 call pictureFile.getAbsolutePath(), which relies on downloadPicAndShare
     * always passing a non-null file for those two positions. Success and failure show a toast,
     * and cancel is silent.
     */
    private void share(File pictureFile, final int position) {
        String title = mUserInfoBean.user.getDisplayName() + "的主页";
        String imageUrl = ImageDisplayer.getS150PicUrl(mUserInfoBean.user.icon);
        String content;
        content = "分享了" + mUserInfoBean.shareCount + "个瞬间,获得了" + mUserInfoBean.likeNum + "个赞,快来给我点赞哦";
        if (position == 0) {
            StringBuilder tText = new StringBuilder();
            tText.append("分享了").append(title).append(" ").append(WebUrlConfig.getShareQrcodeUrl(mUserInfoBean.user.uid, mUserInfoBean.code, WebUrlConfig.SHARE_FROM_WEIBO)).append(" @examplepetapp");
            getThirdShareModule().shareToWeibo(tText.toString(), null, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        } else if (position == 1) {
            // When the user has no icon URL the bundled logo path is passed instead, and the
            // boolean argument is true exactly in that case.
            getThirdShareModule().shareToQQ(title, content,
                    TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getShareQrcodeUrl(mUserInfoBean.user.uid, mUserInfoBean.code, WebUrlConfig.SHARE_FROM_QQ),
                    TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        } else if (position == 2) {
            getThirdShareModule().shareToQZone(" ", "分享了" + title,
                    TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getShareQrcodeUrl(mUserInfoBean.user.uid, mUserInfoBean.code, WebUrlConfig.SHARE_FROM_QZONE),
                    TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        } else if (position == 3) {
            getThirdShareModule().shareToWechat(title, content,
                    pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareQrcodeUrl(mUserInfoBean.user.uid, mUserInfoBean.code, WebUrlConfig.SHARE_FROM_WECHAT),
                    4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        } else if (position == 4) {
            final StringBuilder tText = new StringBuilder();
            tText.append("分享了").append(title);
            getThirdShareModule().shareToWechatMoments(tText.toString(), " ", pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareQrcodeUrl(mUserInfoBean.user.uid, mUserInfoBean.code, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        }
    }

    /**
     * Cancels any earlier profile request, then asks the controller for the user. Each listener
     * fills the view from the cache first and then from the network. For your own page the bean is
     * always rebuilt from the logged-in account, not taken from the result; the result is only
     * checked for an empty pet list. If nothing is cached, both the info and pets tabs show
     * loading and the cover falls back to the default or the last image.
     */
    void refreshData() {
        if (mLastDetailController != null) {
            mLastDetailController.cancelController();
            mLastDetailController = null;
        }
        if (getLoginAccount().getUid() == mUserId) {
            mLastDetailController = UserController.getInstance().getMyUserInfo(getLoginAccount(), false, new Listener<UserInfoBean>() {
                @Override
                public void onCacheComplete(Controller controller, UserInfoBean result, Object... otherResults) {
                    mUserInfoBean = getLoginAccount().makeUserInfoBean();
                    initTitleBar();
                    refreshUserInfoUI();
                }

                @Override
                public void onCacheFail(Controller controller) {
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_LOADING);
                    mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_LOADING);
                    refreshUserCover();
                }

                @Override
                public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                    mUserInfoBean = getLoginAccount().makeUserInfoBean();
                    initTitleBar();
                    refreshUserInfoUI();
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_NONE);
                    // A successful reply with a null or empty pet list shows the pets tab's
                    // no-data state. A null result counts as having content.
                    if (result != null && (result.pets == null || result.pets.size() == 0)) {
                        mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_NODATA);
                    } else {
                        mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_NONE);
                    }
                    hideProgress();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    // On failure both the info and pets tabs show the failed state and the error
                    // detail is shown as a toast.
                    ToastUtils.show(getApplicationContext(), error.getDetail());
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_FAIL);
                    mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_FAIL);
                    hideProgress();
                }
            });
        } else {
            mLastDetailController = UserController.getInstance().getUserInfo(getLoginAccount(), mUserId, new Listener<UserInfoBean>() {
                @Override
                public void onCacheComplete(Controller controller, UserInfoBean result, Object... otherResults) {
                    mUserInfoBean = result;
                    initTitleBar();
                    refreshUserInfoUI();
                }

                @Override
                public void onCacheFail(Controller controller) {
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_LOADING);
                    mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_LOADING);
                    refreshUserCover();
                }

                @Override
                public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                    mUserInfoBean = result;
                    initTitleBar();
                    refreshUserInfoUI();
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_NONE);
                    if (result != null && (result.pets == null || result.pets.size() == 0)) {
                        mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_NODATA);
                    } else {
                        mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_NONE);
                    }
                    hideProgress();

                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(getApplicationContext(), error.getDetail());
                    mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_FAIL);
                    mAdapter.notifyLoadingStateChangeOnPet(LOAD_STATUS_FAIL);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Resets the cursor to 0 so the next reply is handled as a first page (0 <= 1) and replaces
     * the list instead of appending to it.
     */
    void refreshSharesData() {
        mPageNextNo = 0;
        loadSharesData();
    }

    /**
     * Every page request goes through mUserSharesListener, asking for mPageSize (32) items
     * starting from mPageNextNo. The previous request is cancelled first, so only the newest reply
     * updates the list and the cursor.
     */
    private void loadSharesData() {
        if (mLastSharesController != null) {
            mLastSharesController.cancelController();
            mLastSharesController = null;
        }
        mLastSharesController = ShareController.getInstance().getUserShares(getLoginAccount(), mAdapter.isEmpty(), mUserId, mPageNextNo, mPageSize,
                mUserSharesListener);
    }

    private DownloadController.DownloadListener mDownloadListener = new DownloadController.DownloadListener() {
        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void blockComplete(BaseDownloadTask task) {

        }

        // Only the callback that finishes the current cover URL is used. The downloaded file
        // replaces both cover views, and it also becomes mLastCoverUri, the placeholder for any
        // later change. Other downloads sharing the global controller are ignored.
        @Override
        public void completed(BaseDownloadTask task) {
            if (mUserInfoBean != null && task.getUrl().equals(mUserInfoBean.cover)) {
                Uri uri = Uri.fromFile(new File(task.getPath()));
                setImage(mIconBgImageView, uri);
                setImage(mHeadBackgroundIcon, uri);
                mLastCoverUri = uri;
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {

        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

        }

        @Override
        public void warn(BaseDownloadTask task) {

        }
    };

    /**
     * A null uri clears the view. Otherwise it builds a controller whose low-resolution request is
     * the previous cover, so the old image stays visible while the new one decodes. Passing the
     * old controller lets Fresco reuse it.
     */
    private void setImage(SimpleDraweeView imageView, Uri uri) {
        if (uri == null) {
            imageView.setImageURI(null);
        } else {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            if (mLastCoverUri != null) {
                controllerBuilder.setLowResImageRequest(ImageRequestBuilder.newBuilderWithSource(mLastCoverUri).build());
            }
            AbstractDraweeController controller = controllerBuilder.setImageRequest(request).setOldController(imageView.getController()).build();
            imageView.setController(controller);
        }
    }

    /**
     * Picks which cover to show. With no cover URL it shows the default drawable. If the cover
     * file is not on disk it shows the last or default image and starts a download. If the file
     * exists and no download is running, it asks FileDownloader for the byte counts: a complete
     * file (total > 0 and soFar == total) is shown directly, and a partial one shows the fallback
     * and downloads again. While a download is running nothing changes here, and
     * mDownloadListener.completed updates the views when it finishes.
     */
    private void refreshUserCover() {
        if (mUserInfoBean != null && !TextUtils.isEmpty(mUserInfoBean.cover)) {
            File downloadFile = DownloadController.generateDownloadImageSaveFile(mUserInfoBean.cover);
            if (!FileUtils.checkFile(downloadFile)) {
                if (mLastCoverUri == null) {
                    Uri uri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                    setImage(mIconBgImageView, uri);
                    setImage(mHeadBackgroundIcon, uri);
                    mLastCoverUri = uri;
                } else {
                    setImage(mIconBgImageView, mLastCoverUri);
                    setImage(mHeadBackgroundIcon, mLastCoverUri);
                }
                DownloadController.getInstance().download(mUserInfoBean.cover, downloadFile);
            } else {
                BaseDownloadTask downloadTask = DownloadController.getInstance().getRunningDownloadTask(mUserInfoBean.cover);
                if (downloadTask == null) {
                    // The id comes from the URL and the path together, so the byte counts belong
                    // to this exact file.
                    int downloadId = FileDownloadUtils.generateId(mUserInfoBean.cover, downloadFile.getAbsolutePath());
                    long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                    long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                    if (totalBytes > 0 && soFarBytes == totalBytes) {
                        if (TextUtils.isEmpty(mUserInfoBean.cover)) {
                            if (mLastCoverUri == null) {
                                Uri uri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                                setImage(mIconBgImageView, uri);
                                setImage(mHeadBackgroundIcon, uri);
                                mLastCoverUri = uri;
                            } else {
                                setImage(mIconBgImageView, mLastCoverUri);
                                setImage(mHeadBackgroundIcon, mLastCoverUri);
                            }
                        } else {
                            Uri uri = Uri.fromFile(downloadFile);
                            setImage(mIconBgImageView, uri);
                            setImage(mHeadBackgroundIcon, uri);
                            mLastCoverUri = uri;
                        }
                    } else {
                        if (mLastCoverUri == null) {
                            Uri uri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                            setImage(mIconBgImageView, uri);
                            setImage(mHeadBackgroundIcon, uri);
                            mLastCoverUri = uri;
                        } else {
                            setImage(mIconBgImageView, mLastCoverUri);
                            setImage(mHeadBackgroundIcon, mLastCoverUri);
                        }
                        DownloadController.getInstance().download(mUserInfoBean.cover, downloadFile);
                    }
                }
            }
        } else {
            Uri uri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
            setImage(mIconBgImageView, uri);
            setImage(mHeadBackgroundIcon, uri);
            mLastCoverUri = uri;
        }
    }

    /**
     * The cover is refreshed even when the profile is null, which then shows the default cover.
     */
    private void refreshUserInfoUI() {
        refreshUserCover();
        if (mUserInfoBean != null) {
            mUserInfoHeadView.refreshUserInfoUI(mUserInfoBean);
            refreshAccountInfo();
            refreshAccountPets();
        }
    }

    /**
     * The adapter always receives the new bean, but it only redraws when the info tab is showing.
     * The other tabs pick the bean up the next time they are switched to.
     */
    private void refreshAccountInfo() {
        if (mUserInfoBean != null) {
            refreshAccountBaseInfo(mUserInfoBean.user);
            mAdapter.setUserInfoBean(mUserInfoBean);
            if (mCurrentTab == TAB_INFO) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The bean is handed to the adapter only when it has a pet list. The adapter redraws only when
     * the pets tab is showing.
     */
    private void refreshAccountPets() {
        if (mUserInfoBean != null) {
            if (mUserInfoBean.pets != null) {
                mAdapter.setUserInfoBean(mUserInfoBean);
            }
            if (mCurrentTab == TAB_PETS) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshAccountBaseInfo(UserBean user) {
        if (user != null) {
            mTitleBar.setTitleView(user.getDisplayName());
            mUserInfoHeadView.refreshAccountBaseInfo(this, user);
        }
    }

    /**
     * Marks only the current tab's background as selected, so exactly one of the three is
     * highlighted.
     */
    public void refreshTabLayout() {
        SelectDrawable.selectView(mTabShare.findViewById(R.id.tab_shares_bg), mCurrentTab == TAB_SHARES);
        SelectDrawable.selectView(mTabPet.findViewById(R.id.tab_pets_bg), mCurrentTab == TAB_PETS);
        SelectDrawable.selectView(mTabInfo.findViewById(R.id.tab_info_bg), mCurrentTab == TAB_INFO);
    }

    /**
     * Resets the pull spinner to a fresh state (transparent, no rotation) and shows the header
     * progress view.
     */
    public void showProgress() {
        mLoadView.setAlpha(0);
        mLoadView.setRotation(0);
        mLoadView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding is posted through runOnUiThread with a delay argument of 400. This lets it be called
     * safely from any listener, and the spinner stays visible briefly instead of flickering.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadView.setAlpha(0);
                mLoadView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
            }
        }, 400);
    }

    /**
     * Only handles type 1 events, only on your own page and only once the profile is loaded.
     */
    public void onEventMainThread(CoverUpdateEvent event) {
        if (mUserInfoBean != null && isMe && event.type == 1) {
            mUserInfoBean.cover = event.cover;
            refreshUserInfoUI();
        }
    }

    /**
     * Following this user updates the fans count locally without a refetch: it adds one and sets
     * the attention flag. UnAttentionEvent reverses this.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setAttention(true);
            mUserInfoBean.fansNum = mUserInfoBean.fansNum + 1;
            refreshUserInfoUI();
        }
    }

    /**
     * Events are filtered by the share owner's uid, so deleting someone else's share does not
     * change this list.
     */
    public void onEventMainThread(ShareDeleteEvent event) {
        if (mAdapter != null && event.share.user.uid == mUserId) {
            mAdapter.deleteData(event.share);
        }
    }

    public void onEventMainThread(UnAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setAttention(false);
            mUserInfoBean.fansNum = mUserInfoBean.fansNum - 1;
            refreshUserInfoUI();
        }
    }

    /**
     * Only applies when the page shows the logged-in account. The bean is rebuilt from the account
     * object, which replaces any locally adjusted counts.
     */
    public void onEventMainThread(AccountInfoChangeEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user != null && mUserInfoBean.user.uid == getLoginAccount().getUid()) {
            mUserInfoBean = getLoginAccount().makeUserInfoBean();
            refreshUserInfoUI();
            refreshAccountPets();
        }
    }

    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user != null && mUserInfoBean.user.uid == getLoginAccount().getUid()) {
            mUserInfoBean = getLoginAccount().makeUserInfoBean();
            refreshAccountPets();
        }
    }

    /**
     * Special attention implies normal attention, so the fans count goes up only if the user was
     * not already followed. For example, 10 fans and not followed becomes 11; already followed
     * stays 10. The header redraws before the flags are set.
     */
    public void onEventMainThread(SpecialAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            if (!mUserInfoBean.user.isAttention()) {
                mUserInfoBean.fansNum = mUserInfoBean.fansNum + 1;
                refreshUserInfoUI();
            }
            mUserInfoBean.user.setSpecial(true);
            mUserInfoBean.user.setAttention(true);
        }
    }

    public void onEventMainThread(UnSpecialAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setSpecial(false);
        }
    }

    /**
     * Block and unblock, like unspecial, only change the cached flags and do not redraw the
     * header.
     */
    public void onEventMainThread(BlackEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.setBlack(true);
        }
    }

    public void onEventMainThread(UnBlackEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.setBlack(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries a "user" extra, whatever the request code, copies only the block
        // flag, nickname and note into the cached bean before redrawing. Other fields keep their
        // local values.
        if (data != null) {
            UserInfoBean userInfoBean = (UserInfoBean) data.getSerializableExtra("user");
            if (userInfoBean != null && mUserInfoBean != null) {
                mUserInfoBean.isBlack = userInfoBean.isBlack;
                mUserInfoBean.user.nickName = userInfoBean.user.nickName;
                mUserInfoBean.user.note = userInfoBean.user.note;
                refreshUserInfoUI();
            }
        }
    }

    @Override
    public void onClickShares() {
        if (mCurrentTab != TAB_SHARES) {
            switchToSharesTab();
        }
    }

    @Override
    public void onClickPets() {
        if (mCurrentTab != TAB_PETS) {
            switchToPetsTab();
        }
    }

    @Override
    public void onClickInfo() {
        if (mCurrentTab != TAB_INFO) {
            switchToInfoTab();
        }
    }

    /**
     * The sheet has a single extra button, so the clicked index is not checked. The click opens
     * the background picker with request code 1 and the current cover, which requires
     * mUserInfoBean to be loaded.
     */
    public void showUserInfoBackgroundActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("更换背景图片")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        ChoiceUserInfoBackgroundActivity.launchForResult(UserSpaceActivity.this, 1, mUserInfoBean.cover);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13014));
                    }
                }).show();
    }

    /**
     * The tip appears once per account on your own page. Dismissing it clears both the
     * account-specific key and the shared key.
     */
    private void initTipView() {
        if (isMe && ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "userspace_change_background_tip")) {
            final View changeBackgroundTip = findViewById(R.id.tip_layout_change_background);
            changeBackgroundTip.setVisibility(View.VISIBLE);
            changeBackgroundTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ClientUtils.setFirstOpenApp(getContext(), "userspace_change_background_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "userspace_change_background_tip", false);
                    changeBackgroundTip.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shared by every share-page request. It tracks isLoading, chooses between replacing and
     * appending by the cursor, turns paging on or off from the server's total count, and advances
     * the cursor to result.time.
     */
    private Listener<GetUserSharesBean> mUserSharesListener = new Listener<GetUserSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
        }

        @Override
        public void onCacheComplete(Controller controller, GetUserSharesBean result, Object... otherResults) {
            // Cached shares always replace the adapter's list.
            mAdapter.setData(result.shares);
        }

        @Override
        public void onCacheFail(Controller controller) {
            // The loading state is shown only for a first-page request. Later pages keep the
            // existing list on screen.
            if (mPageNextNo <= 1) {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_LOADING);
            }
        }

        @Override
        public void onNext(Controller controller, GetUserSharesBean result, Object... otherResults) {
            if (result != null && result.shares != null) {
                if (mPageNextNo <= 1) {
                    mAdapter.setData(result.shares);
                } else {
                    mAdapter.addData(result.shares);
                }
            }
            if (result != null && result.shares != null && !result.shares.isEmpty()) {
                // Paging stops once the adapter holds result.count items. For example, with count
                // 40, a first page of 32 keeps load-more on, and a second page of 8 reaches 40 and
                // turns it off. An empty or missing page also turns it off.
                if (mAdapter.dataSize() >= result.count) {
                    isHasMore = false;
                    mLoadMoreAttach.setLoadMoreEnabled(false);
                } else {
                    isHasMore = true;
                    mLoadMoreAttach.setLoadMoreEnabled(true);
                    mLoadMoreAttach.start();
                }
            } else {
                isHasMore = false;
                mLoadMoreAttach.setLoadMoreEnabled(false);
            }

            if (mAdapter.isEmpty()) {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_NODATA);
                // On first load without shares, jump to pets or info tab
                if (!isInitial) {
                    // The jump prefers the pets tab when the profile has pets, and otherwise goes
                    // to info. If the profile has not loaded yet, the info tab is chosen.
                    if (mUserInfoBean != null && mUserInfoBean.pets != null && mUserInfoBean.pets.size() > 0) {
                        switchToPetsTab();
                    } else {
                        switchToInfoTab();
                    }
                }
            } else {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_NONE);
            }
            if (result != null) {
                mPageNextNo = result.time;
            }
            isLoading = false;
            isInitial = true;
            hideProgress();
            if (result != null && result.shares != null && !result.shares.isEmpty()) {
                // Ids from each non-empty page go to the top activity if it implements
                // ISharePushMore, so a detail screen opened from this list can extend its own list
                // too.
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if (activity != null && activity instanceof ISharePushMore) {
                    List<Long> shareIds = new ArrayList<Long>();
                    for (int i = 0, count = result.shares.size(); i < count; i++) {
                        shareIds.add(result.shares.get(i).id);
                    }
                    ((ISharePushMore) activity).pushMore(shareIds);
                }
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (mAdapter.isEmpty()) {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_FAIL);
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
            // After a failure, load-more is turned back on so that scrolling to the end retries.
            // An empty list shows the failed state instead of a toast.
            isHasMore = true;
            mLoadMoreAttach.setLoadMoreEnabled(true);
            isLoading = false;
            hideProgress();
        }
    };

    @Override
    public void loadMore(int position) {
        // Called by a share detail page that was opened from this list. It fetches the next page
        // only when the viewed item is past the middle of the list, no request is running and more
        // pages exist. For example, with 64 items, position 33 triggers it and 32 does not.
        if (position > mAdapter.getCount() / 2) {
            if (!isLoading) {
                if (mLoadMoreAttach.isLoadMoreEnabled()) {
                    loadSharesData();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mUserInfoBean != null) {
            // Saved under "data", which onCreate reads back, so a recreated page keeps its profile
            // and onCheckData does not fetch it again.
            outState.putSerializable("data", mUserInfoBean);
        }
        outState.putLong("userId", mUserId);
        super.onSaveInstanceState(outState);
    }
}
