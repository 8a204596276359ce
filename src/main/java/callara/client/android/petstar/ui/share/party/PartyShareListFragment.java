/*
 * Shows one party's detail as a header row above a paged, sticky-titled list of shares, which can
 * be ordered as newest (ACTIVITY_TYPE_NEW) or hottest (ACTIVITY_TYPE_HOT). Each order has its own
 * PageDataLoader that pages through ShareController.getPartyShares into its own LinkedList. At
 * most one loader is alive at a time, and the adapter shows a copy of whichever list matches
 * mCurrType. The party detail comes from PartyController, and PartyViewHolder renders it into
 * header views that it stores in fragment fields. onPostCreate registers for EventBus events and
 * starts both loads. Those events edit both lists in place and refresh the visible rows, and
 * onRelease unregisters and cancels every pending controller.
 */
package callara.client.android.petstar.ui.share.party;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.facebook.drawee.view.SimpleDraweeView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.PartyController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.events.push.HeadImgSetEvent;
import callara.client.android.library.events.share.ShareDelReviewEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.SharePublishEvent;
import callara.client.android.library.events.share.ShareReviewEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.http.bean.GetPartyShareListBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.ClickableSpanTextViewOnTouchListener;
import callara.client.android.petstar.ui.publicview.ImageShareView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ShareLikeListView;
import callara.client.android.petstar.ui.publicview.ShareReviewListView;
import callara.client.android.petstar.ui.publicview.ShareTitleView;
import callara.client.android.petstar.ui.publicview.VideoShareView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ScrollerUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.webview.AdvancedWebView;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 活动分享列表
 */
public class PartyShareListFragment extends PetstarFragment {

    /**
     * These values are also what mCurrType holds, so the same number picks the request type, the
     * live loader and the list the adapter shows.
     */
    public static final int ACTIVITY_TYPE_NEW = 1;//类型 | 1 – 新分享 2 – 最热分享
    public static final int ACTIVITY_TYPE_HOT = 2;//类型 | 1 – 新分享 2 – 最热分享
    /**
     * A share's "more reviews" link appears only when reviewNum is greater than this value: with 4
     * reviews it is shown, with 3 it stays hidden.
     */
    private static final int REVIEW_ITEM_MAX_NUM = 3;

    /**
     * The adapter reads these values only when it has no share items, to pick the placeholder row
     * it draws. NONE adds no placeholder at all.
     */
    public static final int LOAD_STATUS_NONE = -1;
    public static final int LOAD_STATUS_LOADING = 0;
    public static final int LOAD_STATUS_NODATA = 1;
    public static final int LOAD_STATUS_FAIL = 2;
    /**
     * Starts as the bean passed in the arguments and may be null. loadDetailData replaces it with
     * each network response, and a cached response fills it only while it is still null.
     */
    private PartyBean mPartyBean;
    private long mPartyId;
    private SimpleDraweeView mPartyIcon;
    private TextView mPartyTitleView;
    private AdvancedWebView mPartySummary;
    private AnimatorSet mShowLikeAnimatorSet;
    private AnimatorSet mHideLikeAnimatorSet;
    private TextView mPartyStatusView;
    private TextView mPartyShareButton;
    private TextView mOrderByTimeView;
    private TextView mOrderByLikeNumView;
    /**
     * Set by the PartyViewHolder constructor. Until then the header view fields are null, so
     * refreshDetailView leaves them alone.
     */
    boolean isInitHeadView = false;
    private LayoutInflater mLayoutInflater;
    private RecyclerView mShareListView;
    private SharesListAdapter mSharesListAdapter;
    private LoadMoreView mLoadMoreView;
    private StickyRecyclerHeadersDecoration mDecoration;
    private PullToRefreshView mPullToRefreshView;
    /**
     * The adapter never holds this list or mHotShareBeans directly: setData copies them. After any
     * change to either list, setData or a per-row update call is needed before the screen shows
     * it.
     */
    private final LinkedList<ShareBean> mNewShareBeans = new LinkedList<>();
    private final LinkedList<ShareBean> mHotShareBeans = new LinkedList<>();
    /**
     * Switched only by the order labels and by SharePublishEvent, and each switch goes through
     * setOrderType so the matching loader is rebuilt.
     */
    private int mCurrType = ACTIVITY_TYPE_NEW;
    /**
     * One field per request kind, so that a new request of that kind cancels the one still running
     * and onRelease can cancel all three.
     */
    private Controller mLastDetailController;
    private Controller mLastSharesController;
    private Controller mLastHotShareController;
    private PageDataLoader<GetPartyShareListBean> mGetNewPartySharePageDataLoader;
    private PageDataLoader<GetPartyShareListBean> mGetHotPartySharePageDataLoader;

    /**
     * Hold the last HTML handed to the summary WebView, so a header rebind with unchanged text
     * does not reload the page.
     */
    private String mCachePartContent;
    private String mCachePartBody = "";
    private ActionShareView mActionShareView;
    private OnPartyShareListFragmentListener mOnPartyShareListFragmentListener;

    private long mAccountUid;
    /**
     * Passed to the like list and to each share content view when a row binds. It is not
     * reassigned anywhere in this class.
     */
    private boolean mBindFull = true;
    /**
     * Kept so that a second call to initNewSharePageDataLoader can remove the previous listener
     * before adding a new one, instead of stacking duplicate scroll callbacks.
     */
    private RecyclerView.OnScrollListener mScrollListener;


    /**
     * Same as the three-argument form with autoInitData set to false.
     */
    public static PartyShareListFragment newInstance(long partyId, PartyBean party) {
        return newInstance(partyId, party, false);
    }

    /**
     * The values go into the argument Bundle, so they are still there when the system recreates
     * the fragment. The party bean is stored with putSerializable.
     */
    public static PartyShareListFragment newInstance(long partyId, PartyBean party, boolean autoInitData) {

        PartyShareListFragment shareListFragment = new PartyShareListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("autoInitData", autoInitData);
        bundle.putLong("partyId", partyId);
        bundle.putSerializable("party", party);
        shareListFragment.setArguments(bundle);
        return shareListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated without a parent, so the container does not supply layout params for the root
        // view.
        View view = mLayoutInflater.inflate(R.layout.fragment_party_share, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPartyId = getArguments().getLong("partyId");
        mPartyBean = (PartyBean) getArguments().getSerializable("party");

        // Cached once and passed to each ShareTitleView.setUp call when title rows bind or are
        // refreshed.
        mAccountUid = getLoginAccount().getUid();

        // Created here and kept hidden. Both loaders get it as their load-more view, and the
        // adapter reuses the same instance as its footer row.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mShareListView = (RecyclerView) view.findViewById(R.id.choice_shares_list_view);
        mShareListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The divider is added first, and the sticky title decoration is inserted at index 1 after
        // it, so the titles are drawn over the dividers.
        mShareListView.addItemDecoration(new DividerDecoration(getActivity()));
        mSharesListAdapter = new SharesListAdapter();
        // The adapter's base class already has an onBindHeaderViewHolder of its own, so the sticky
        // titles reach the decoration through this bridge.
        mDecoration = new StickyRecyclerHeadersDecoration(new StickyRecyclerHeadersAdapter<ShareTitleViewHolder>() {
            @Override
            public long getHeaderId(int position) {
                return mSharesListAdapter.getHeaderId(position);
            }

            @Override
            public ShareTitleViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
                return mSharesListAdapter.onStickyCreateHeaderViewHolder(parent);
            }

            @Override
            public void onBindHeaderViewHolder(ShareTitleViewHolder holder, int position) {
                mSharesListAdapter.onBindStickyHeaderViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                return mSharesListAdapter.getItemCount();
            }
        });
        // The touch listener lets taps land on sticky titles, which the decoration draws as
        // pictures rather than as child views.
        mShareListView.addItemDecoration(mDecoration, 1);
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(mShareListView, mDecoration);
        mShareListView.addOnItemTouchListener(touchListener);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        // Pull-to-refresh reloads the first page of whichever loader matches mCurrType, this time
        // without the cache, and fetches the party detail again.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mCurrType == ACTIVITY_TYPE_HOT) {
                    if (null != mGetHotPartySharePageDataLoader) {
                        mGetHotPartySharePageDataLoader.loadFirstPageData(false);
                    }
                } else {
                    if (mCurrType == ACTIVITY_TYPE_NEW) {
                        if (null != mGetNewPartySharePageDataLoader) {
                            mGetNewPartySharePageDataLoader.loadFirstPageData(false);
                        }
                    }
                }
                refreshDetailData();
            }
        });
        // Only the newest-order loader is built at startup, because mCurrType starts as
        // ACTIVITY_TYPE_NEW. The hot loader is built only when setOrderType switches to it.
        initNewSharePageDataLoader();
    }

    /**
     * Builds the loader for the hottest order. Its last constructor argument depends on the
     * connection: 5 on Wi-Fi, 2 otherwise.
     */
    private void initHotSharePageDataLoader() {
        mGetHotPartySharePageDataLoader = new PageDataLoader<GetPartyShareListBean>(mShareListView, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetPartyShareListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancels the request still running, so a slow reply for an older page cannot
                // reach the listener after a newer request has started.
                if (null != mLastHotShareController) {
                    mLastHotShareController.cancelController();
                }
                // The first page passes needCache on to the controller. Next pages below always
                // pass false.
                mLastHotShareController = ShareController.getInstance().getPartyShares(getLoginAccount(), needCache, mPartyId, ACTIVITY_TYPE_HOT,
                        pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetPartyShareListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (null != mLastHotShareController) {
                    mLastHotShareController.cancelController();
                }
                mLastHotShareController = ShareController.getInstance().getPartyShares(getLoginAccount(), false, mPartyId, ACTIVITY_TYPE_HOT,
                        pageNextNo, pageNum, pageSize, listener);
            }
        };
        // Wires the loader to the refresh view, the shared footer and getLoadHotShareListListener,
        // which fills mHotShareBeans.
        mGetHotPartySharePageDataLoader.setPullToRefreshView(mPullToRefreshView);
        mGetHotPartySharePageDataLoader.setLoadMoreView(mLoadMoreView);
        mGetHotPartySharePageDataLoader.setDelegateLoadListener(getLoadHotShareListListener());
        mGetHotPartySharePageDataLoader.setLoadMoreEnabled(true);
    }

    /**
     * Builds the newest-order loader with the same settings as the hot one and also installs the
     * scroll listener. It runs at startup and again on each switch back to the newest order.
     */
    private void initNewSharePageDataLoader() {
        mGetNewPartySharePageDataLoader = new PageDataLoader<GetPartyShareListBean>(mShareListView, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetPartyShareListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (null != mLastSharesController) {
                    mLastSharesController.cancelController();
                }
                mLastSharesController = ShareController.getInstance().getPartyShares(getLoginAccount(), needCache, mPartyId, ACTIVITY_TYPE_NEW,
                        pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetPartyShareListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (null != mLastSharesController) {
                    mLastSharesController.cancelController();
                }
                mLastSharesController = ShareController.getInstance().getPartyShares(getLoginAccount(), false, mPartyId, ACTIVITY_TYPE_NEW,
                        pageNextNo, pageNum, pageSize, listener);
            }
        };
        mGetNewPartySharePageDataLoader.setPullToRefreshView(mPullToRefreshView);
        mGetNewPartySharePageDataLoader.setLoadMoreView(mLoadMoreView);
        mGetNewPartySharePageDataLoader.setDelegateLoadListener(getLoadNewShareListListener());
        mGetNewPartySharePageDataLoader.setLoadMoreEnabled(true);
        // This method runs again on every switch back to the newest order, so the listener from
        // the earlier run is removed first.
        if (mScrollListener != null) {
            mShareListView.removeOnScrollListener(mScrollListener);
        }
        // Reports SCROLL_STATE_IDLE as onScrollEnd and SCROLL_STATE_DRAGGING as onScrolling.
        // Settling reports nothing. The listener stays attached while the hot order is active,
        // because initHotSharePageDataLoader leaves it in place.
        mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mOnPartyShareListFragmentListener != null) {
                        mOnPartyShareListFragmentListener.onScrollEnd();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (mOnPartyShareListFragmentListener != null) {
                        mOnPartyShareListFragmentListener.onScrolling();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        mShareListView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header and footer objects only mark that the adapter should reserve a first row (the
        // party detail) and a last row (the load-more view). The adapter is attached here, after
        // onViewCreated has built the decoration it calls into.
        mSharesListAdapter.setHeader(new Object());
        mSharesListAdapter.setData(mNewShareBeans);
        mSharesListAdapter.setFooter(new Object());
        mShareListView.setAdapter(mSharesListAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registration comes before the loads start, so share events posted during the first load
        // still change the lists.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // initData asks the newest-order loader for its first page with the cache allowed, and
        // loadDetailData fetches the party in parallel.
        initData();
        loadDetailData();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
    }

    /**
     * Unregisters from events and destroys the summary WebView. It also cancels the controllers
     * and clears the new-order list.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);

        // Dropping both caches means that a later bind would reload the WebView content rather
        // than skip it.
        mCachePartContent = null;
        mCachePartBody = null;

        // The WebView exists only after the header holder has been created, so it can still be
        // null here.
        if (mPartySummary != null) {
            mPartySummary.destroy();
        }

        if (mLastDetailController != null) {
            mLastDetailController.cancelController();
        }
        if (mLastSharesController != null) {
            mLastSharesController.cancelController();
        }
        if (mLastHotShareController != null) {
            mLastHotShareController.cancelController();
        }
        mNewShareBeans.clear();
        // With the loaders null, any late callback skips every branch that touches a loader.
        mGetNewPartySharePageDataLoader = null;
        mGetHotPartySharePageDataLoader = null;
    }

    /**
     * Opens the platform chooser for the party itself. Both outcomes clear mActionShareView, so
     * onBackKeyDown does not try to dismiss a sheet that is already gone.
     */
    private void showShareView(final PartyBean partyBean) {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(partyBean, position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * Positions 0, 3 and 4 need a local picture file, and every other position shares at once with
     * a null file. For the file, the party icon is downloaded, and the logo file is used when the
     * icon is empty or the download fails. Example: position 1 goes straight to share with null,
     * while position 3 with a failed download goes to share with the logo file.
     */
    private void downloadPicAndShare(final PartyBean partyBean, final int position) {
        if (partyBean == null) {
            return;
        }

        String shareImageUrl = partyBean.icon;
        // 微博、朋友圈、微信需要先下载图片
        if (position != 0 && position != 4 && position != 3) {
            share(partyBean, null, position);
        } else {
            if (!TextUtils.isEmpty(shareImageUrl)) {
                // The WebP 160 variant of the icon URL is downloaded. Success and error each end
                // in exactly one share call.
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), ImageDisplayer.getWebP160PicUrl(shareImageUrl), new Listener<File>() {
                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        share(partyBean, result, position);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        share(partyBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                    }
                });
            } else {
                share(partyBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
            }
        }
    }

    /**
     * The content is the party title, else its content, else a fixed fallback text. The position
     * picks the ThirdShareModule call and the statistics type: 0 calls shareToWeibo (type 3), 1
     * shareToQQ (1), 2 shareToQZone (2), 3 shareToWechat (4) and 4 shareToWechatMoments (5). Any
     * other position does nothing.
     */
    private void share(PartyBean partyBean, File pictureFile, int position) {
        // When the icon URL is empty, the QQ and QZone calls get the logo path as the image and
        // true as their boolean flag. Otherwise they get this URL and false.
        String imageUrl = ImageDisplayer.getS150PicUrl(partyBean.icon);
        String shareTitle = "我分享了示例应用的活动";
        String shareContent = "";

        if (!TextUtils.isEmpty(partyBean.title)) {
            shareContent = partyBean.title;
        } else if (!TextUtils.isEmpty(partyBean.content)) {
            shareContent = partyBean.content;
        } else {
            shareContent = "分享活动";
        }

        if (position == 0) {
            // The text is built as the title, then the quoted content passed through limitString
            // with 140, then a space, the party web URL and a fixed mention. When the content is
            // the fallback text, nothing is placed between the title and the space.
            StringBuilder sb = new StringBuilder();
            sb.append(shareTitle)
                    .append(LimitStringUtil.limitString(shareContent.equals("分享活动") ? "" : "“" + shareContent + "”", 140))
                    .append(" ")
                    .append(WebUrlConfig.getPartyWebUrl(partyBean.id, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" " + "@示例应用官方微博");
            // pictureFile is never null on this path, because downloadPicAndShare always supplies
            // a file for position 0.
            getThirdShareModule().shareToWeibo(sb.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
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
            // The statistics event is recorded as soon as the share call is made, before the
            // listener reports success, failure or cancel.
            addShareStaticEvent(3);
        } else if (position == 1) {
            getThirdShareModule().shareToQQ(shareTitle, shareContent, TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getPartyWebUrl(partyBean.id, WebUrlConfig.SHARE_FROM_QQ),
                    TextUtils.isEmpty(imageUrl),
                    new ShareUtils.PlatformShareListener() {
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
            addShareStaticEvent(1);
        } else if (position == 2) {
            // QZone gets a single space as its title and the party content as its body, the
            // reverse of the QQ call above.
            getThirdShareModule().shareToQZone(" ", shareContent, TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getPartyWebUrl(partyBean.id, WebUrlConfig.SHARE_FROM_QZONE),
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
            addShareStaticEvent(2);
        } else if (position == 3) {
            getThirdShareModule().shareToWechat(shareTitle, shareContent, pictureFile.getAbsolutePath(),
                    WebUrlConfig.getPartyWebUrl(partyBean.id, WebUrlConfig.SHARE_FROM_WECHAT),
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
            addShareStaticEvent(4);
        } else if (position == 4) {
            // For the Moments call, the content goes in the title slot and a single space in the
            // description slot.
            getThirdShareModule().shareToWechatMoments(shareContent, " ", pictureFile.getAbsolutePath(),
                    WebUrlConfig.getPartyWebUrl(partyBean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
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
            addShareStaticEvent(5);
        }
    }

    /**
     * Sends statistics event 12036 with a single "type" parameter holding the platform code chosen
     * in share.
     */
    private void addShareStaticEvent(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12036, params));
    }

    /**
     * The list jumps straight to the top when the first visible row is past index 3, and scrolls
     * smoothly otherwise. Example: first visible 10 gives scrollToPosition(0), and first visible 2
     * gives smoothScrollToPosition(0).
     */
    public void gotoListTop() {
        if (mShareListView != null) {
            if (((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition() > 3) {
                mShareListView.scrollToPosition(0);
            } else {
                mShareListView.smoothScrollToPosition(0);
            }
        }
    }

    public void initData() {
        refreshData(true);
    }

    /**
     * Fills the header views from mPartyBean once the header exists. The banner is set only when
     * its URL parses. HTML body text takes priority over plain content. The status label is shown
     * only for an ended party.
     */
    private void refreshDetailView() {
        if (mPartyBean != null && isInitHeadView) {
            if (!StringUtils.isEmpty(mPartyBean.banner) && UriUtils.parseUri(mPartyBean.banner) != null) {
                mPartyIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(mPartyBean.banner)));
            }
            mPartyTitleView.setText(mPartyBean.title);
            if (!StringUtils.isEmpty(mPartyBean.body)) {
                // Loads the body only when it differs from the last loaded body, so a rebind with
                // an unchanged bean does not reload the WebView.
                if (!mPartyBean.body.equals(mCachePartBody)) {
                    mCachePartBody = mPartyBean.body;
                    mPartySummary.loadData(mPartyBean.body, "text/html; charset=UTF-8", null);
                }
            } else {
                if (!StringUtils.isEmpty(mPartyBean.content)) {
                    if (!mPartyBean.content.equals(mCachePartContent)) {
                        // replaceEnterToBr turns newlines into line breaks, and the result is
                        // written back into the bean and the cache. A later bind with the same
                        // bean then matches the cache and is skipped. A fresh bean with raw
                        // content differs and is loaded again.
                        mPartyBean.content = StringUtils.replaceEnterToBr(mPartyBean.content);
                        mCachePartContent = mPartyBean.content;
                        mPartySummary.loadData(mPartyBean.content, "text/html; charset=UTF-8", null);
                    }
                }
            }
            if (mPartyBean.isEnd()) {
                mPartyStatusView.setText("已结束");
                mPartyStatusView.setVisibility(View.VISIBLE);
            } else {
                mPartyStatusView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Marks the label for the current order as selected. It does nothing before the header row has
     * created the two labels.
     */
    public void setOrderView() {
        if (mOrderByTimeView != null && mOrderByLikeNumView != null) {
            if (mCurrType == ACTIVITY_TYPE_NEW) {
                mOrderByTimeView.setSelected(true);
                mOrderByLikeNumView.setSelected(false);
            } else {
                if (mCurrType == ACTIVITY_TYPE_HOT) {
                    mOrderByLikeNumView.setSelected(true);
                    mOrderByTimeView.setSelected(false);
                }
            }
        }
    }

    /**
     * Only the loader for the current order is asked. The other one is null after a switch, and
     * the null checks cover the time after onRelease.
     */
    private void refreshData(boolean isNeedCache) {
        if (mCurrType == ACTIVITY_TYPE_HOT) {
            if (null != mGetHotPartySharePageDataLoader) {
                mGetHotPartySharePageDataLoader.loadFirstPageData(isNeedCache);
            }
        } else {
            if (mCurrType == ACTIVITY_TYPE_NEW) {
                if (null != mGetNewPartySharePageDataLoader) {
                    mGetNewPartySharePageDataLoader.loadFirstPageData(isNeedCache);
                }

            }
        }
    }

    /**
     * Handles pages for the newest order. Cached data arrives first: on the first page it replaces
     * the list and shows it at once. onNext then replaces or extends the list with network data.
     * Load-more stays enabled while the list holds fewer shares than result.count. Example: count
     * 45 with pages of 20 gives sizes 20 and 40, so loading continues. A third page of 5 brings
     * the size to 45 and stops it.
     */
    private Listener<GetPartyShareListBean> getLoadNewShareListListener() {
        return new Listener<GetPartyShareListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPartyShareListBean result, Object... otherResults) {
                if (getActivity() != null) {
                    if (null != result) {
                        if (mGetNewPartySharePageDataLoader != null && mGetNewPartySharePageDataLoader.isLoadFirst()) {
                            mNewShareBeans.clear();
                        }
                        if (result.shares != null && !result.shares.isEmpty()) {
                            mNewShareBeans.addAll(result.shares);
                        }
                    }
                    mSharesListAdapter.setData(mNewShareBeans);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The loading placeholder is requested only when the first page has no cache. A
                // missing cache for a later page leaves the rows already shown alone.
                if (getActivity() != null) {
                    if (mGetNewPartySharePageDataLoader != null && mGetNewPartySharePageDataLoader.isLoadFirst()) {
                        mSharesListAdapter.setLoadStatus(LOAD_STATUS_LOADING);
                        mSharesListAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetPartyShareListBean result, Object... otherResults) {
                if (getActivity() != null) {
                    if (mGetNewPartySharePageDataLoader != null) {
                        // The list is cleared on a first-page response even when the result is
                        // null, so an empty reply leaves an empty list.
                        if (mGetNewPartySharePageDataLoader.isLoadFirst()) {
                            mNewShareBeans.clear();
                        }
                    }

                    if (result != null) {
                        if (result.shares != null && !result.shares.isEmpty()) {
                            mNewShareBeans.addAll(result.shares);
                        }

                        // An empty or missing page also turns load-more off on both loaders.
                        if (result.shares != null && !result.shares.isEmpty()) {
                            if (mNewShareBeans.size() < result.count) {
                                if (mGetNewPartySharePageDataLoader != null) {
                                    mGetNewPartySharePageDataLoader.setLoadMoreEnabled(true);
                                }
                            } else {
                                if (mGetNewPartySharePageDataLoader != null) {
                                    mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                                }
                                if (mGetHotPartySharePageDataLoader != null) {
                                    mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                                }
                            }
                        } else {
                            if (mGetNewPartySharePageDataLoader != null) {
                                mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                            }
                            if (mGetHotPartySharePageDataLoader != null) {
                                mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                            }
                        }
                    } else {
                        if (mGetNewPartySharePageDataLoader != null) {
                            mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                        }
                        if (mGetHotPartySharePageDataLoader != null) {
                            mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                        }
                    }

                }
            }

            @Override
            public void onComplete(Controller controller) {
                // The placeholder state is set from this order's list, whichever order is showing.
                // The rows are replaced only if the newest order is still the active one.
                if (mNewShareBeans.isEmpty()) {
                    mSharesListAdapter.setLoadStatus(LOAD_STATUS_NODATA);
                    mSharesListAdapter.notifyDataSetChanged();
                } else {
                    mSharesListAdapter.setLoadStatus(LOAD_STATUS_NONE);
                    mSharesListAdapter.notifyDataSetChanged();
                }
                if (mCurrType == ACTIVITY_TYPE_NEW) {
                    mSharesListAdapter.setData(mNewShareBeans);
                }
                // checkPlay is handed to runOnUiThread with a second argument of 300, after the
                // rows have been rebound.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPlay();
                    }
                }, 300);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    // If there are no rows to keep, the adapter shows the failure placeholder,
                    // whose tap retries. If rows already exist, they stay and only a toast shows
                    // the error detail.
                    if (mNewShareBeans.isEmpty()) {
                        mSharesListAdapter.setLoadStatus(LOAD_STATUS_FAIL);
                        mSharesListAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                }
            }
        };
    }

    /**
     * Handles pages for the hottest order in the same way as getLoadNewShareListListener, with two
     * differences: cached data reaches the adapter only when the result is not null, and onNext
     * clears the list on the first page only when a result arrived.
     */
    private Listener<GetPartyShareListBean> getLoadHotShareListListener() {
        return new Listener<GetPartyShareListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPartyShareListBean result, Object... otherResults) {
                if (getActivity() != null) {
                    if (null != result) {
                        if (mGetHotPartySharePageDataLoader != null && mGetHotPartySharePageDataLoader.isLoadFirst()) {
                            mHotShareBeans.clear();
                        }
                        if (result.shares != null && !result.shares.isEmpty()) {
                            mHotShareBeans.addAll(result.shares);
                        }
                        mSharesListAdapter.setData(mHotShareBeans);
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                if (getActivity() != null) {
                    if (mGetHotPartySharePageDataLoader != null && mGetHotPartySharePageDataLoader.isLoadFirst()) {
                        mSharesListAdapter.setLoadStatus(LOAD_STATUS_LOADING);
                        mSharesListAdapter.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public void onNext(Controller controller, GetPartyShareListBean result, Object... otherResults) {
                if (getActivity() != null) {
                    if (result != null) {
                        if (mGetHotPartySharePageDataLoader != null) {
                            if (mGetHotPartySharePageDataLoader.isLoadFirst()) {
                                mHotShareBeans.clear();
                            }
                        }
                        if (result.shares != null && !result.shares.isEmpty()) {
                            mHotShareBeans.addAll(result.shares);
                        }

                        if (result.shares != null && !result.shares.isEmpty()) {
                            // Example: result.count 30 after pages of 20 and 10 gives a list size
                            // of 30, which is not below 30, so load-more is turned off.
                            if (mHotShareBeans.size() < result.count) {
                                if (mGetHotPartySharePageDataLoader != null) {
                                    mGetHotPartySharePageDataLoader.setLoadMoreEnabled(true);
                                }
                            } else {
                                if (mGetHotPartySharePageDataLoader != null) {
                                    mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                                }
                                if (mGetNewPartySharePageDataLoader != null) {
                                    mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                                }
                            }
                        } else {
                            if (mGetHotPartySharePageDataLoader != null) {
                                mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                            }
                            if (mGetNewPartySharePageDataLoader != null) {
                                mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                            }
                        }
                    } else {
                        if (mGetHotPartySharePageDataLoader != null) {
                            mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                        }
                        if (mGetNewPartySharePageDataLoader != null) {
                            mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                        }
                    }
                }
            }


            @Override
            public void onComplete(Controller controller) {
                if (mHotShareBeans.isEmpty()) {
                    mSharesListAdapter.setLoadStatus(LOAD_STATUS_NODATA);
                    mSharesListAdapter.notifyDataSetChanged();
                } else {
                    mSharesListAdapter.setLoadStatus(LOAD_STATUS_NONE);
                    mSharesListAdapter.notifyDataSetChanged();
                }
                if (mCurrType == ACTIVITY_TYPE_HOT) {
                    mSharesListAdapter.setData(mHotShareBeans);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPlay();
                    }
                }, 300);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    if (mHotShareBeans.isEmpty()) {
                        mSharesListAdapter.setLoadStatus(LOAD_STATUS_FAIL);
                        mSharesListAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                }
            }
        };
    }

    private void refreshDetailData() {
        loadDetailData();
    }

    /**
     * Fetches the party detail, cancelling any earlier detail request first. A cached result is
     * used only when no bean is held yet, so the bean from the arguments wins over the cache. Each
     * network result replaces the bean, refreshes the header and is passed to onGetPartyBean.
     * Errors only show a toast.
     */
    private void loadDetailData() {
        if (mLastDetailController != null) {
            mLastDetailController.cancelController();
        }
        mLastDetailController = PartyController.getInstance().getPartyDetail(getLoginAccount(), mPartyId, new Listener<PartyBean>() {
            @Override
            public void onCacheComplete(Controller controller, PartyBean result, Object... otherResults) {
                if (getActivity() != null) {
                    if (mPartyBean == null) {
                        mPartyBean = result;
                        refreshDetailView();
                    }
                }
            }

            @Override
            public void onNext(Controller controller, PartyBean result, Object... otherResults) {
                if (getActivity() != null) {
                    updatePartBean(result);
                    refreshDetailView();
                    if (mOnPartyShareListFragmentListener != null) {
                        mOnPartyShareListFragmentListener.onGetPartyBean(mPartyBean);
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }

            // A null result keeps the current bean, so a failed parse does not blank the header.
            private void updatePartBean(PartyBean result) {
                if (null != result) {
                    // 新数据没有分享列表时沿用旧的
                    if ((result.shares == null || result.shares.isEmpty()) && mPartyBean != null) {
                        result.shares = mPartyBean.shares;
                    }
                    mPartyBean = result;
                }
            }
        });
    }

    /**
     * Must be called after mCurrType has been changed. It updates the labels, resets the refresh
     * indicator, builds the loader for the new order, disables and drops the other loader, and
     * loads the first page with the cache allowed. Until the callbacks arrive, the adapter keeps
     * showing the rows it already had.
     */
    public void setOrderType() {
        setOrderView();
        // The indicator is reset before setRefreshing(true), so that an earlier refresh still
        // running does not leave it in an odd state.
        mPullToRefreshView.setRefreshComplete();
        if (mCurrType == ACTIVITY_TYPE_NEW) {
            initNewSharePageDataLoader();
            if (null != mGetHotPartySharePageDataLoader) {
                mGetHotPartySharePageDataLoader.setLoadMoreEnabled(false);
                mGetHotPartySharePageDataLoader = null;
            }
            mPullToRefreshView.setRefreshing(true);
            refreshData(true);
        } else if (mCurrType == ACTIVITY_TYPE_HOT) {
            initHotSharePageDataLoader();
            if (null != mGetNewPartySharePageDataLoader) {
                mGetNewPartySharePageDataLoader.setLoadMoreEnabled(false);
                mGetNewPartySharePageDataLoader = null;
            }
            mPullToRefreshView.setRefreshing(true);
            refreshData(true);
        }
    }

    /**
     * Both lists get the change, so switching order later still shows the new review. Only the
     * list that is showing has its visible rows redrawn.
     */
    public void onEventMainThread(ShareReviewEvent event) {
        updateAddShareReview(event, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateAddShareReview(event, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Changes only the first share whose id matches: it increases reviewNum and puts the review at
     * the front. Example: reviewNum 3 becomes 4, so updateItemReviews through updateMoreReview now
     * shows the "more reviews" link.
     */
    private void updateAddShareReview(ShareReviewEvent event, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            if (sb.id != event.share.id) {
                continue;
            }
            sb.reviewNum++;
            if (sb.reviews == null) {
                sb.reviews = new LinkedList<ShareReviewBean>();
            }
            sb.reviews.add(0, event.review);
            if (type == mCurrType) {
                mSharesListAdapter.updateItemReviews(sb);
            }
            break;
        }
    }

    public void onEventMainThread(ShareDelReviewEvent event) {
        // An event without its share or review is ignored, because the helper reads both.
        if (null == event || event.share == null || event.review == null) {
            return;
        }
        updateDelShareReview(event, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateDelShareReview(event, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    private void updateDelShareReview(ShareDelReviewEvent event, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            if (sb.id != event.share.id) {
                continue;
            }
            // The count is floored at 0 so that repeated delete events cannot make it negative.
            // The review is removed by equals, so the bean needs a matching equals for the list to
            // change.
            sb.reviewNum = Math.max(0, sb.reviewNum - 1);
            if (sb.reviews != null && !sb.reviews.isEmpty()) {
                sb.reviews.remove(event.review);
            }
            if (mCurrType == type) {
                mSharesListAdapter.updateItemReviews(sb);
            }
            break;
        }
    }

    /**
     * Both lists are updated with the logged-in account, whose user bean becomes the newest liker.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        Account account = getLoginAccount();
        updateLikeNum(event, account, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateLikeNum(event, account, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Marks the first matching share as liked, increases likeNum and puts the current user at the
     * head of the like list. Then it redraws that share's like row if its list is showing.
     */
    private void updateLikeNum(ShareLikeEvent event, Account account, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            if (sb.id != event.share.id) {
                continue;
            }

            sb.isLike = (1);
            sb.likeNum++;
            if (sb.likes == null) {
                sb.likes = new LinkedList<>();
            }
            sb.likes.addFirst(account.makeUserBean());
            if (type == mCurrType) {
                mSharesListAdapter.updateItemLikes(sb);
            }
            break;
        }
    }

    public void onEventMainThread(ShareUnLikeEvent event) {
        Account account = getLoginAccount();
        updateUnlikeView(event, account, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateUnlikeView(event, account, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Marks the share as not liked, floors likeNum at 0 and removes every entry in the like list
     * whose uid equals the account uid. The Iterator lets entries be removed while the loop walks
     * the list.
     */
    private void updateUnlikeView(ShareUnLikeEvent event, Account account, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            if (sb.id != event.share.id) {
                continue;
            }

            sb.isLike = (0);
            sb.likeNum = Math.max(0, sb.likeNum - 1);
            if (sb.likes != null) {
                Iterator<UserBean> likes = sb.likes.iterator();
                while (likes.hasNext()) {
                    UserBean like = likes.next();
                    if (like.uid == account.getUid()) {
                        likes.remove();
                    }
                }
            }
            if (type == mCurrType) {
                mSharesListAdapter.updateItemLikes(sb);
            }
            break;
        }
    }


    /**
     * Only redraws the list. No row is rebound, so views that render from bound data keep what
     * they had.
     */
    public void onEventMainThread(HeadImgSetEvent event) {
        mShareListView.invalidate();
    }

    public void onEventMainThread(AttentionEvent event) {
        updateAttentionStatus(event.user, true, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateAttentionStatus(event.user, true, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Unlike the other helpers, this loop has no break: the same user can own several shares in a
     * list, and each one gets the new follow state and a refreshed sticky title.
     */
    private void updateAttentionStatus(UserBean user, boolean isAttention, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            if (sb.user.uid == user.uid) {
                sb.setAttention(isAttention);
                if (type == mCurrType) {
                    mSharesListAdapter.updateItemHeader(sb);
                }
            }
        }
    }

    public void onEventMainThread(UnAttentionEvent event) {
        updateAttentionStatus(event.user, false, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateAttentionStatus(event.user, false, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    public void onEventMainThread(UserNoteEvent event) {
        updateUserNote(event, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateUserNote(event, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Copies the note and nickname onto each share author and each review author with the event's
     * uid. The whole list is then rebound through setData when it is the one showing, because any
     * row can be affected.
     */
    private void updateUserNote(UserNoteEvent event, List<ShareBean> mList, int type) {
        for (ShareBean sb : mList) {
            checkUserNote(sb.user, event);
            if (sb.reviews != null && sb.reviews.size() > 0) {
                for (ShareReviewBean reviewBean : sb.reviews) {
                    checkUserNote(reviewBean.user, event);
                }
            }
        }
        if (type == mCurrType) {
            mSharesListAdapter.setData(mList);
        }
    }

    private void checkUserNote(UserBean user, UserNoteEvent event) {
        if (user.uid == event.user.uid) {
            user.note = event.user.note;
            user.nickName = event.user.nickName;
        }
    }

    /**
     * Copies the published share into a new bean with new like and review lists, so later like and
     * review edits on this fragment's lists do not touch the event's lists. If the newest order is
     * showing, its first page is reloaded. Otherwise the fragment switches to the newest order.
     */
    public void onEventMainThread(SharePublishEvent event) {
        ShareBean share = new ShareBean();
        share.id = event.share.id;
        share.user = event.share.user;
        share.pet = event.share.pet;
        share.type = event.share.type;
        share.content = event.share.content;
        share.url = event.share.url;
        share.attachment = event.share.attachment;
        share.createTime = event.share.createTime;
        share.lat = event.share.lat;
        share.lng = event.share.lng;
        share.address = event.share.address;
        share.reviewNum = event.share.reviewNum;
        share.likeNum = event.share.likeNum;
        share.isLike = event.share.isLike;
        share.recommend = event.share.recommend;
        share.activity = event.share.activity;
        share.likes = new LinkedList<>(event.share.likes);
        share.reviews = new LinkedList<>(event.share.reviews);
        insertShareInNew(share);
        if (mCurrType == ACTIVITY_TYPE_NEW) {
            if (mGetNewPartySharePageDataLoader != null) {
                mPullToRefreshView.setRefreshing(true);
                mGetNewPartySharePageDataLoader.loadFirstPageData(true);
            }
        } else {
            mCurrType = ACTIVITY_TYPE_NEW;
            setOrderType();
        }
    }

    /**
     * Puts the share just before the first share that is not recommended, so recommended shares
     * stay on top. Example: [R, R, N] gives index 2. When every share is recommended, or the list
     * is empty, it goes at the end.
     */
    private void insertShareInNew(ShareBean share) {
        int insertPosition = -1;
        for (int i = 0; i < mNewShareBeans.size(); i++) {
            ShareBean shareBean = mNewShareBeans.get(i);
            if (!shareBean.isRecommend()) {
                insertPosition = i;
                break;
            }
        }
        if (insertPosition < 0) {
            mNewShareBeans.addLast(share);
        } else {
            mNewShareBeans.add(insertPosition, share);
        }
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        updateDelShare(event, mNewShareBeans, ACTIVITY_TYPE_NEW);
        updateDelShare(event, mHotShareBeans, ACTIVITY_TYPE_HOT);
    }

    /**
     * Removes the first share with the event's id. setData then pushes a fresh copy to the adapter
     * when this list is showing.
     */
    private void updateDelShare(ShareDeleteEvent event, List<ShareBean> mList, int type) {
        Iterator<ShareBean> iterator = mList.iterator();
        while (iterator.hasNext()) {
            ShareBean sb = iterator.next();
            if (sb.id != event.share.id) {
                continue;
            }
            iterator.remove();
            if (type == mCurrType) {
                mSharesListAdapter.setData(mList);
            }
            break;
        }
    }

    /**
     * Same chooser flow as the party overload, but it leads to the ShareBean downloadPicAndShare
     * and share methods.
     */
    private void showShareView(final ShareBean shareBean) {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(shareBean, position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * The preview image is the url of an image share or the attachment of a video share, and any
     * other type has none. As with the party overload, only positions 0, 3 and 4 wait for a
     * downloaded file, falling back to the logo file.
     */
    private void downloadPicAndShare(final ShareBean shareBean, final int position) {
        if (shareBean == null) {
            return;
        }

        String shareImageUrl = null;
        if (shareBean.type == ShareBean.TYPE_IMAGE) {
            shareImageUrl = shareBean.url;
        } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
            shareImageUrl = shareBean.attachment;
        }

        if (position != 0 && position != 4 && position != 3) {
            share(shareBean, null, position);
        } else {
            if (!TextUtils.isEmpty(shareImageUrl)) {
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), ImageDisplayer.getWebP160PicUrl(shareImageUrl), new Listener<File>() {
                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        share(shareBean, result, position);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        share(shareBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                    }
                });
            } else {
                share(shareBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
            }
        }
    }

    /**
     * Title, image URL and content depend on the share type. A linked party title wrapped in #
     * marks takes priority over the share text, and empty text becomes a type-specific fallback.
     * Types other than image and video leave all three strings empty.
     */
    private void share(ShareBean shareBean, File pictureFile, int position) {
        String shareTitle = "";
        String imageUrl = "";
        String shareContent = "";

        if (shareBean.type == ShareBean.TYPE_VIDEO) {
            shareTitle = "我分享了示例应用的视频";
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.attachment);
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent = "#" + shareBean.activity.title + "#";
            } else {
                if (TextUtils.isEmpty(shareBean.content)) {
                    shareContent = "分享视频";
                } else {
                    shareContent = shareBean.content;
                }
            }
        } else if (shareBean.type == ShareBean.TYPE_IMAGE) {
            shareTitle = "我分享了示例应用的图片";
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.url);
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent = "#" + shareBean.activity.title + "#";
            } else {
                if (TextUtils.isEmpty(shareBean.content)) {
                    shareContent = "分享图片";
                } else {
                    shareContent = shareBean.content;
                }
            }
        }

        if (position == 0) {
            StringBuilder sb = new StringBuilder();

            // For an image, plain content is quoted, while content with a # or the fallback text
            // is left unquoted. The fallback text is then left out, so only the title comes before
            // the URL.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                if (!shareContent.contains("#") && !shareContent.equals("分享图片")) {
                    shareContent = "“" + shareContent + "”";
                }
                sb.append(shareTitle)
                    .append(LimitStringUtil.limitString(shareContent.equals("分享图片") ? "" : shareContent, 140))
                        .append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" " + "@示例应用官方微博");
            } else {
                // A video has no title prefix. The fallback text is replaced by the title, and any
                // other content is used as the text.
                sb.append(LimitStringUtil.limitString(shareContent.equals("分享视频") ? shareTitle : shareContent, 140))
                        .append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" " + "@示例应用官方微博");
            }

            getThirdShareModule().shareToWeibo(sb.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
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
            // The image URL is passed as it is, with the flag false, for both QQ and QZone.
            getThirdShareModule().shareToQQ(shareTitle,
                    shareContent,
                    imageUrl,
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QQ),
                    false,
                    new ShareUtils.PlatformShareListener() {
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
            // QZone and Moments get the content passed through EditTextUtil.limitString with 80
            // and false.
            getThirdShareModule().shareToQZone(" ",
                    EditTextUtil.limitString(shareContent, 80, false),
                    imageUrl,
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE),
                    false,
                    new ShareUtils.PlatformShareListener() {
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
            getThirdShareModule().shareToWechat(shareTitle,
                    shareContent,
                    pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT),
                    4,
                    new ShareUtils.PlatformShareListener() {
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
            getThirdShareModule().shareToWechatMoments(EditTextUtil.limitString(shareContent, 80, false),
                    " ",
                    pictureFile.getAbsolutePath(),
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4,
                    new ShareUtils.PlatformShareListener() {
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
     * Creating this holder fills the fragment's header view fields and sets isInitHeadView. From
     * then on, refreshDetailView and setOrderView can act on those views.
     */
    private class PartyViewHolder extends RecyclerView.ViewHolder {

        public PartyViewHolder(View itemView) {
            super(itemView);
            isInitHeadView = true;
            mPartyIcon = (SimpleDraweeView) itemView.findViewById(R.id.img);
            // The banner's height follows its width at this fixed ratio.
            mPartyIcon.setAspectRatio(1.941F);
            mPartyShareButton = (TextView) itemView.findViewById(R.id.share_text);
            mOrderByTimeView = (TextView) itemView.findViewById(R.id.tv_order_by_time);
            mOrderByLikeNumView = (TextView) itemView.findViewById(R.id.tv_order_by_like_num);
            mPartyTitleView = (TextView) itemView.findViewById(R.id.title);
            mPartySummary = (AdvancedWebView) itemView.findViewById(R.id.summary);
            mPartySummary.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            // Returning true means the WebView does not follow a tapped link. Together with the
            // focus and click settings below, this keeps the summary a static block inside the
            // list.
            mPartySummary.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });
            mPartySummary.getSettings().setAllowFileAccess(true);
            mPartySummary.setFocusable(false);
            mPartySummary.setFocusableInTouchMode(false);
            mPartySummary.setClickable(false);
            mPartySummary.getSettings().setDefaultFontSize(11);
            mPartyStatusView = (TextView) itemView.findViewById(R.id.status);
            setOrderView();
            mPartyShareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mPartyBean != null) {
                        showShareView(mPartyBean);
                    }
                }
            });
            // Acts only when the order actually changes, so tapping the label that is already
            // selected does not reload. Each switch records its own statistics event.
            mOrderByTimeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mCurrType != ACTIVITY_TYPE_NEW) {
                        mCurrType = ACTIVITY_TYPE_NEW;
                        setOrderType();
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12037));
                    }
                }
            });

            mOrderByLikeNumView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mCurrType != ACTIVITY_TYPE_HOT) {
                        mCurrType = ACTIVITY_TYPE_HOT;
                        setOrderType();
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12038));
                    }
                }
            });

        }

        /**
         * Header binding only fills the views from mPartyBean. The adapter's own
         * onBindHeaderViewHolder is empty, so this runs once when the holder is created.
         */
        public void bindData() {
            refreshDetailView();
        }

    }

    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Its rows are: the party header, the share rows (or one status row when there are none) and
     * the load-more footer. It keeps its own copy of the shares, and the sticky title for each row
     * comes through the bridge methods below.
     */
    private class SharesListAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ShareBean, Object> {
        private List<ShareBean> shareBeans = new ArrayList<>();
        private Typeface mTypeface;
        private int mLoadStatus = LOAD_STATUS_NONE;

        public void setLoadStatus(int loadStatus) {
            mLoadStatus = loadStatus;
        }

        /**
         * A null argument clears the items. Otherwise the list is copied, so later edits to the
         * fragment lists show up only after another call. The sticky titles are tied to positions,
         * so their cache is dropped before notifying.
         */
        public void setData(List<ShareBean> shareBeans) {
            if (shareBeans == null) {
                this.shareBeans = null;
            } else {
                this.shareBeans = new ArrayList<>(shareBeans);
            }
            setItems(this.shareBeans);
            mDecoration.invalidateHeaders();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // 无数据时保留一个条目用于显示加载状态
            if (hasFooter() && hasHeader() && !hasItems()) {
                // The three rows are the header at 0, the status placeholder at 1 and the footer
                // at 2.
                return 3;
            }
            return super.getItemCount();
        }

        @Override
        public ShareBean getItem(int position) {
            // Returning null while there are no items lets the status row ask for its item without
            // reading an empty list.
            if (!hasItems()) {
                return null;
            }
            return super.getItem(position);
        }

        /**
         * Type 1 is used for image shares and for the status row (null item), because the image
         * layout also holds the status container. Type 2 is used for video shares. Any other type
         * goes to the base class.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isHeaderPosition(position) && !isFooterPosition(position)) {
                ShareBean shareBean = getItem(position);
                if (shareBean == null || shareBean.type == ShareBean.TYPE_IMAGE) {
                    return 1;
                } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                    return 2;
                }
            }
            return super.getItemViewType(position);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.share_list_party_detail, parent, false);
            PartyViewHolder partyViewHolder = new PartyViewHolder(view);
            partyViewHolder.bindData();
            return partyViewHolder;
        }

        /**
         * Only view types 1 and 2 produce a holder. Any other type returns null.
         */
        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            ShareViewHolder viewHolder = null;
            if (viewType == 1) {
                View view = mLayoutInflater.inflate(R.layout.share_list_item_image, parent, false);
                viewHolder = new ImageShareViewHolder(view);
            } else if (viewType == 2) {
                View view = mLayoutInflater.inflate(R.layout.share_list_item_video, parent, false);
                viewHolder = new VideoShareViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        /**
         * With no shares, the row shows only its status container, filled for mLoadStatus: the
         * loading view, the empty view with its own text and drawable, or the failure view whose
         * tap reloads the current order without the cache and fetches the detail again.
         * LOAD_STATUS_NONE leaves the container empty. With shares, the row binds its bean
         * normally.
         */
        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShareViewHolder viewHolder = (ShareViewHolder) holder;
            if (shareBeans == null || shareBeans.isEmpty()) {
                viewHolder.loadStatusLayout.setVisibility(View.VISIBLE);
                viewHolder.infoLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                viewHolder.bottomLine.setVisibility(View.GONE);
                // Views added on an earlier bind are removed first, so a reused row never stacks
                // two placeholders.
                viewHolder.loadStatusLayout.removeAllViews();
                // The custom typeface is loaded on first use and then reused for every
                // placeholder.
                if (null == mTypeface) {
                    mTypeface = Helper.getCustomTypeface(mLayoutInflater.getContext());
                }
                if (mLoadStatus == LOAD_STATUS_LOADING) {
                    View loadStatusView = mLayoutInflater.inflate(R.layout.loading_item, null);
                    TextView loadingTextView = (TextView) loadStatusView.findViewById(R.id.LoadingView_text);
                    loadingTextView.setTypeface(mTypeface);
                    loadStatusView.setOnClickListener(null);
                    viewHolder.loadStatusLayout.addView(loadStatusView);
                } else if (mLoadStatus == LOAD_STATUS_NODATA) {
                    View loadStatusView = mLayoutInflater.inflate(R.layout.load_empty_item, null);
                    loadStatusView.setOnClickListener(null);
                    TextView noDataTextView = (TextView) loadStatusView.findViewById(R.id.no_data_text);
                    noDataTextView.setTypeface(mTypeface);
                    noDataTextView.setText("点击正下方相机发布第一张图片");
                    ViewUtils.setTopDrawable(noDataTextView, R.drawable.share_party_empty_2);
                    viewHolder.loadStatusLayout.addView(loadStatusView);
                } else if (mLoadStatus == LOAD_STATUS_FAIL) {
                    View loadStatusView = mLayoutInflater.inflate(R.layout.load_fail_item, null);
                    TextView loadFailTextView = (TextView) loadStatusView.findViewById(R.id.load_fail_text);
                    loadFailTextView.setTypeface(mTypeface);
                    loadStatusView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            refreshData(false);
                            refreshDetailData();
                        }
                    });
                    viewHolder.loadStatusLayout.addView(loadStatusView);
                }
            } else {
                viewHolder.loadStatusLayout.setVisibility(View.GONE);
                viewHolder.infoLayout.setVisibility(View.VISIBLE);
                viewHolder.contentLayout.setVisibility(View.VISIBLE);
                viewHolder.bottomLine.setVisibility(View.VISIBLE);

                ShareBean shareBean = getItem(position);
                if (null != shareBean) {
                    viewHolder.bindData(shareBean);
                }

                // The bottom line is hidden when position equals the last index of the copied
                // list.
                if (position == shareBeans.size() - 1) {
                    viewHolder.bottomLine.setVisibility(View.GONE);
                } else {
                    viewHolder.bottomLine.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        /**
         * Every row reports the same id, 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ShareTitleViewHolder onStickyCreateHeaderViewHolder(ViewGroup parent) {
            return new ShareTitleViewHolder(new ShareTitleView(getActivity(), true));
        }

        /**
         * A sticky title is shown only for share rows between the header and the footer. Example:
         * 5 shares with a header and a footer give 7 rows, so positions 1 to 5 show a title and 0
         * and 6 hide it. With no items, the status row at 1 also hides it.
         */
        public void onBindStickyHeaderViewHolder(ShareTitleViewHolder holder, int position) {
            boolean bindData = true;
            if (hasHeader() && hasFooter()) {
                if (hasItems() && position > 0 && position < getItemCount() - 1) {
                    bindData = true;
                } else {
                    bindData = false;
                }
            } else if (hasHeader()) {
                if (position > 0 && position < getItemCount() - 1) {
                    bindData = true;
                } else {
                    bindData = false;
                }
            } else if (hasFooter()) {
                if (position < getItemCount() - 1) {
                    bindData = true;
                } else {
                    bindData = false;
                }
            }

            if (bindData) {
                holder.shareTitleView.rootView.setVisibility(View.VISIBLE);
                ShareBean shareBean = getItem(position);
                if (null != shareBean) {
                    holder.bindData(shareBean);
                }
            } else {
                holder.shareTitleView.rootView.setVisibility(View.GONE);
            }
        }

        /**
         * Each position is its own title group, so every share row gets its own sticky title.
         */
        public long getHeaderId(int position) {
            return position;
        }


        /**
         * Walks the attached children, taking each child's adapter position as the first visible
         * position plus the child index. It skips the header and the footer, and for the matching
         * share it rebinds the like list and the like icon in place without a full rebind.
         */
        public void updateItemLikes(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (hasHeader()) {
                    if (position == 0) {
                        continue;
                    }
                }
                if (isFooterPosition(position)) {
                    continue;
                }
                ShareBean shareBean = getItem(position);
                if (shareBean != null && sb.id == shareBean.id) {
                    ShareViewHolder holder = (ShareViewHolder) mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                    holder.likesUserListLayout.bindData(getActivity(), shareBean, true);
                    if (shareBean.isLike()) {
                        ViewUtils.setLeftDrawable(holder.like, R.drawable.share_praise_light);
                    } else {
                        ViewUtils.setLeftDrawable(holder.like, R.drawable.share_praise_grey);
                    }
                }

            }
        }

        /**
         * For a matching visible share, it updates the title view that the decoration holds for
         * that position, then drops the header cache and redraws so the title is drawn again.
         */
        public void updateItemHeader(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!mSharesListAdapter.isHeaderPosition(position) && !isFooterPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        ShareTitleView titleView = (ShareTitleView) mDecoration.getHeaderView(mShareListView, position);
                        titleView.setUp(shareBean, mAccountUid, false);
                        mDecoration.invalidateHeaders();
                        mShareListView.invalidate();
                    }
                }
            }
        }

        /**
         * Same child walk as updateItemLikes. For the matching share it rebinds the review list
         * and the "more reviews" link.
         */
        public void updateItemReviews(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (hasHeader()) {
                    if (position == 0) {
                        continue;
                    }
                }
                if (isFooterPosition(position)) {
                    continue;
                }
                ShareBean shareBean = getItem(position);
                if (shareBean != null && sb.id == shareBean.id) {
                    ShareViewHolder holder = (ShareViewHolder) mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                    holder.reviewListLayout.bindData(getActivity(), shareBean);
                    holder.updateMoreReview(shareBean);
                }
            }
        }
    }


    /**
     * The click callbacks read the shareBean stored by the latest bindData. Tapping the title
     * opens the author's space and tapping the pet opens the pet's space. The follow button
     * removes or adds the friend depending on the current follow state, and only an error gets a
     * response here, as a toast.
     */
    private class ShareTitleViewHolder extends RecyclerView.ViewHolder {
        public OnClickListener listener;
        public ShareTitleView shareTitleView;
        public ShareBean shareBean;

        public ShareTitleViewHolder(View view) {
            super(view);
            shareTitleView = (ShareTitleView) view;
            shareTitleView.setShareTitleClickListener(new ShareTitleView.OnShareTitleViewListener() {
                @Override
                public void onClickShareTitle(View v) {
                    if (shareBean != null) {
                        UserSpaceActivity.launch(getActivity(), shareBean.user.uid, shareBean.user);
                    }
                }

                @Override
                public void onClickPet(View v) {
                    if (shareBean != null) {
                        PetSpaceActivity.launch(getActivity(),
                                shareBean.pet.id,
                                shareBean.user.uid,
                                shareBean.user,
                                true);
                    }
                }

                @Override
                public void onClickAttention(View v) {
                    if (shareBean.isAttention()) {
                        UserController.getInstance().delFriend(getLoginAccount(), shareBean.user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException error) {
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    } else {
                        // The add request is sent only when InterceptUtils.interceptAvatar()
                        // returns false. Removing a friend has no such check.
                        if (!InterceptUtils.interceptAvatar()) {
                            UserController.getInstance().addFriend(getLoginAccount(), shareBean.user, shareBean.pet, new Listener<Boolean>() {
                                @Override
                                public void onStart(Controller controller) {
                                    super.onStart(controller);
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    ToastUtils.show(getContext(), error.getDetail());

                                }
                            });
                        }
                    }
                }
            });
        }

        public void bindData(ShareBean shareBean) {
            this.shareBean = shareBean;
            if (shareBean == null) {
                shareTitleView.rootView.setVisibility(View.GONE);
            } else {
                shareTitleView.rootView.setVisibility(View.VISIBLE);
                shareTitleView.setUp(shareBean, mAccountUid, false);
            }
        }
    }

    /**
     * Holds the views of one share row and tags its itemView with itself, so checkPlay can find
     * holders from the list's children. A single click listener routes taps by view id to like,
     * share, comment, the review list or the detail page.
     */
    private class ShareViewHolder extends RecyclerView.ViewHolder implements ImageShareView.OnShareViewListener, VideoShareView.OnShareViewListener {
        public OnClickListener listener;
        public ShareBean shareBean;
        public ViewGroup loadStatusLayout;
        public View infoLayout;
        public View contentLayout;
        public TextView time;
        public View bottomLine;
        public TextView shareContent;
        public ShareLikeListView likesUserListLayout;
        public ShareReviewListView reviewListLayout;
        public TextView like;
        public TextView comment;
        public TextView share;
        public TextView moreReview;
        public View topFlag;
        public View bottomFlag;
        public View heart;
        public View heartLeft;
        public View heartRight;
        public int position;

        public ShareViewHolder(View view) {
            super(view);
            loadStatusLayout = (ViewGroup) view.findViewById(R.id.load_status_layout);
            infoLayout = view.findViewById(R.id.info_layout);
            contentLayout = view.findViewById(R.id.content_layout);
            bottomLine = view.findViewById(R.id.bottom_line);
            time = (TextView) view.findViewById(R.id.time);
            shareContent = (TextView) view.findViewById(R.id.share_content);
            likesUserListLayout = (ShareLikeListView) view.findViewById(R.id.horizontal_user_list);
            reviewListLayout = (ShareReviewListView) view.findViewById(R.id.three_review_list);
            like = (TextView) view.findViewById(R.id.like_text);
            comment = (TextView) view.findViewById(R.id.comment_text);
            share = (TextView) view.findViewById(R.id.share_text);
            moreReview = (TextView) view.findViewById(R.id.more_review);
            topFlag = view.findViewById(R.id.topFlag);
            bottomFlag = view.findViewById(R.id.bottomFlag);
            heart = view.findViewById(R.id.share_like_heart);
            heartLeft = view.findViewById(R.id.share_like_heart_left);
            heartRight = view.findViewById(R.id.share_like_heart_right);
            itemView.setTag(this);
            listener = new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    // The animation starts before the request, and the request gets a null
                    // listener. The like state itself is not changed by this handler.
                    if (v.getId() == like.getId()) {
                        if (shareBean != null) {
                            if (!InterceptUtils.interceptAvatar()) {
                                if (shareBean.isLike()) {
                                    showUnLikeAnim(ShareViewHolder.this, null);
                                    ShareController.getInstance().unlikeShare(getLoginAccount(), shareBean, null);
                                } else {
                                    showLikeAnim(ShareViewHolder.this, null);
                                    ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                                }
                            }
                        }
                    } else if (v.getId() == share.getId()) {
                        showShareView(shareBean);
                    } else if (v.getId() == comment.getId()) {
                        if (!InterceptUtils.interceptAvatar()) {
                            ShareDetailActivity.launchToComment(getActivity(), shareBean.id, shareBean, true);
                        }
                    } else if (v.getId() == moreReview.getId()) {
                        ShareDetailActivity.launchToCommentList(getActivity(), shareBean.id, shareBean, true);
                    } else if (v.getId() == view.getId()) {
                        ShareDetailActivity.launch(getActivity(), shareBean.id, shareBean);
                    }
                }
            };
        }

        public void refreshData() {
            bindData(shareBean);
        }

        /**
         * A null bean only clears the stored reference, leaving the views as they were. For a
         * share linked to a party, the text starts with a clickable #title# span. The span opens
         * that party's detail unless the current activity is already showing the same party id.
         */
        public void bindData(ShareBean shareBean) {
            this.shareBean = shareBean;

            if (shareBean != null) {
                itemView.setOnClickListener(listener);

                if (shareBean.likes != null && !shareBean.likes.isEmpty()) {
                    likesUserListLayout.setVisibility(View.VISIBLE);
                    likesUserListLayout.bindData(getActivity(), shareBean, mBindFull);
                } else {
                    likesUserListLayout.setVisibility(View.GONE);
                }

                reviewListLayout.bindData(getActivity(), shareBean);
                updateMoreReview(shareBean);
                moreReview.setOnClickListener(listener);
                itemView.setOnClickListener(listener);
                comment.setOnClickListener(listener);
                like.setOnClickListener(listener);
                if (shareBean.isLike()) {
                    ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
                } else {
                    ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
                }


                if (shareBean.activity != null) {
                    String content = shareBean.content;
                    if (!TextUtils.isEmpty(content)) {
                        // Newlines are filtered out of the text that follows the party tag, but
                        // content without a party tag is shown with its newlines as they are.
                        content = StringUtils.filterNewline(content);
                    }

                    SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), shareContent);
                    spanBuild.appendSpecialUnit(new SpecialTextUnit("#" + shareBean.activity.title + "# ")
                            .setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                                @Override
                                public void onClick(TextView tv, String clickText) {
                                    if (!(getActivity() instanceof SharePartyDetailAcivity)
                                            || ((SharePartyDetailAcivity) getActivity()).getPartyId() != shareBean.activity.id) {
                                        SharePartyDetailAcivity.launch(getActivity(), shareBean.activity.id, shareBean.activity);
                                    }
                                }
                            }))
                            .setSpecialTextColor(getResources().getColor(R.color.c507daf))
                    );
                    spanBuild.appendNormalText(content);
                    shareContent.setText(spanBuild.build());
                    shareContent.setVisibility(View.VISIBLE);
                    shareContent.setOnTouchListener(new ClickableSpanTextViewOnTouchListener());
                } else if (!TextUtils.isEmpty(shareBean.content)) {
                    shareContent.setText(shareBean.content);
                    shareContent.setVisibility(View.VISIBLE);
                } else {
                    shareContent.setVisibility(View.GONE);
                }

                share.setOnClickListener(listener);
            }

        }

        /**
         * Example: reviewNum 5 shows the link with a count of 5, and reviewNum 3 hides it. The
         * text is updated even when the link is hidden.
         */
        public void updateMoreReview(ShareBean shareBean) {
            if (shareBean == null || moreReview == null) {
                return;
            }
            moreReview.setVisibility(shareBean.reviewNum > REVIEW_ITEM_MAX_NUM ? View.VISIBLE : View.GONE);
            moreReview.setText(String.format("查看所有%d条评论", shareBean.reviewNum));
        }

        @Override
        public void onClickContent(View v) {
            if (shareBean != null) {
                ShareDetailActivity.launch(getActivity(), shareBean.id, shareBean);
            }
        }

        /**
         * Called by the image or video content view, whose tag names the holder type. Either way
         * the like animation plays and the icon turns lit, but a like request is sent only when
         * the share is not liked yet. A like gesture on an already liked share only animates.
         */
        @Override
        public void onClickLike(View v) {
            if (shareBean != null && v.getTag() != null) {
                if (v.getTag() instanceof ImageShareViewHolder) {
                    if (!InterceptUtils.interceptAvatar()) {
                        ImageShareViewHolder imageShareViewHolder = (ImageShareViewHolder) v.getTag();
                        imageShareViewHolder.content.showLikeAnim();
                        ViewUtils.setLeftDrawable(imageShareViewHolder.like, R.drawable.share_praise_light);
                        if (!shareBean.isLike()) {
                            ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                        }
                    }
                } else if (v.getTag() instanceof VideoShareViewHolder) {
                    if (!InterceptUtils.interceptAvatar()) {
                        VideoShareViewHolder videoShareViewHolder = (VideoShareViewHolder) v.getTag();
                        videoShareViewHolder.content.showLikeAnim();
                        ViewUtils.setLeftDrawable(videoShareViewHolder.like, R.drawable.share_praise_light);
                        if (!shareBean.isLike()) {
                            ShareController.getInstance().likeShare(getLoginAccount(), shareBean, null);
                        }
                    }
                }
            }
        }

        /**
         * Both animator sets are fragment fields shared by every row, so both are cancelled first
         * and at most one heart animation runs on screen. The heart fades from 0.25 to 0.8 and
         * rises 48dp over 1200 ms, grows to 1.2 over 800 ms, and sways sideways four times 400 ms
         * each after a 300 ms delay, ending at 1900 ms. The listener on the rise disables the like
         * button and shows the heart, then hides the heart and enables the button again at 1200
         * ms.
         */
        private void showLikeAnim(final ShareViewHolder holder, final Animator.AnimatorListener listener) {
            if (mShowLikeAnimatorSet != null) {
                mShowLikeAnimatorSet.cancel();
            }
            if (mHideLikeAnimatorSet != null) {
                mHideLikeAnimatorSet.cancel();
            }
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(holder.heart, "alpha", 0.25f, 0.8f);
            alphaAnim.setDuration(1200);

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(holder.heart, "scaleX", 1.0f, 1.2f);
            scaleXAnim.setDuration(800);

            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(holder.heart, "scaleY", 1.0f, 1.2f);
            scaleYAnim.setDuration(800);

            ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(holder.heart, "translationX", -10, 15);
            translationXAnim.setRepeatCount(3);
            translationXAnim.setRepeatMode(ValueAnimator.REVERSE);
            translationXAnim.setDuration(400);
            translationXAnim.setStartDelay(300);

            // The end value is negative, so the heart moves up by 48dp converted to pixels.
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(holder.heart, "translationY", 0, -ScreenUtils.dp2px(getContext(), 48));
            translationYAnim.setDuration(1200);

            translationYAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        if (holder.like != null) {
                            holder.like.setEnabled(false);
                        }
                        if (holder.heart != null) {
                            holder.heart.setVisibility(View.VISIBLE);
                        }

                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (holder.like != null) {
                            holder.like.setEnabled(true);
                        }
                        if (holder.heart != null) {
                            holder.heart.setVisibility(View.INVISIBLE);
                        }

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    try {
                        if (holder.heart != null) {
                            holder.heart.setVisibility(View.INVISIBLE);
                        }
                        if (listener != null) {
                            listener.onAnimationCancel(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    try {
                        if (holder.heart != null) {
                            holder.heart.setVisibility(View.INVISIBLE);
                        }
                        if (listener != null) {
                            listener.onAnimationRepeat(animation);
                        }
                    } catch (Exception e) {

                    }
                }
            });

            mShowLikeAnimatorSet = new AnimatorSet();
            mShowLikeAnimatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim, translationXAnim, translationYAnim);
            mShowLikeAnimatorSet.start();
        }

        /**
         * Plays the broken-heart effect: the left half rotates to -90 and the right half to 90,
         * both fade from 0.8 to 0 in 600 ms, drift 90 units outward and 80 down over 1200 ms. Only
         * the left half's listener toggles the like button and forwards to the caller's listener.
         * The right half's listener only shows and hides its view.
         */
        private void showUnLikeAnim(final ShareViewHolder holder, final Animator.AnimatorListener listener) {

            if (mShowLikeAnimatorSet != null) {
                mShowLikeAnimatorSet.cancel();
            }
            if (mHideLikeAnimatorSet != null) {
                mHideLikeAnimatorSet.cancel();
            }

            ObjectAnimator rotationXAnimLeft = ObjectAnimator.ofFloat(holder.heartLeft, "rotation", 0, -90).setDuration(600);
            ObjectAnimator alphaAnimLeft = ObjectAnimator.ofFloat(holder.heartLeft, "alpha", 0.8f, 0.0f).setDuration(600);
            ObjectAnimator translationXAnimLeft = ObjectAnimator.ofFloat(holder.heartLeft, "translationX", -10, -100).setDuration(1200);
            ObjectAnimator translationYAnimLeft = ObjectAnimator.ofFloat(holder.heartLeft, "translationY", 0, 80).setDuration(1200);
            translationYAnimLeft.setDuration(1200);
            translationYAnimLeft.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        if (holder.like != null) {
                            holder.like.setEnabled(false);
                        }
                        if (holder.heartLeft != null) {
                            holder.heartLeft.setVisibility(View.VISIBLE);
                        }

                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (holder.like != null) {
                            holder.like.setEnabled(true);
                        }
                        if (holder.heartLeft != null) {
                            holder.heartLeft.setVisibility(View.INVISIBLE);
                        }

                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    try {
                        if (holder.heartLeft != null) {
                            holder.heartLeft.setVisibility(View.INVISIBLE);
                        }
                        if (listener != null) {
                            listener.onAnimationCancel(animation);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    try {
                        if (holder.heartLeft != null) {
                            holder.heartLeft.setVisibility(View.INVISIBLE);
                        }
                        if (listener != null) {
                            listener.onAnimationRepeat(animation);
                        }
                    } catch (Exception e) {

                    }
                }
            });


            ObjectAnimator alphaAnimRight = ObjectAnimator.ofFloat(holder.heartRight, "alpha", 0.8f, 0.0f).setDuration(600);
            ObjectAnimator translationXAnimRight = ObjectAnimator.ofFloat(holder.heartRight, "translationX", 10, 100).setDuration(1200);
            ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(holder.heartRight, "rotation", 0, 90).setDuration(600);
            ObjectAnimator translationYAnimRight = ObjectAnimator.ofFloat(holder.heartRight, "translationY", 0, 80).setDuration(1200);
            translationYAnimRight.setDuration(1200);
            translationYAnimRight.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        if (holder.heartRight != null) {
                            holder.heartRight.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (holder.heartRight != null) {
                            holder.heartRight.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    try {
                        if (holder.heartRight != null) {
                            holder.heartRight.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    try {
                        if (holder.heartRight != null) {
                            holder.heartRight.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            mHideLikeAnimatorSet = new AnimatorSet();
            mHideLikeAnimatorSet.playTogether(rotationXAnimLeft, alphaAnimLeft, translationXAnimLeft, translationYAnimLeft,
                    rotationXAnimRight, alphaAnimRight, translationXAnimRight, translationYAnimRight);
            mHideLikeAnimatorSet.start();
        }

    }

    /**
     * Adds the image content view. Each bind tags it with this holder and registers the holder as
     * its listener, which is how onClickLike tells an image row apart.
     */
    private class ImageShareViewHolder extends ShareViewHolder {
        public ImageShareView content;

        public ImageShareViewHolder(View view) {
            super(view);
            this.content = (ImageShareView) view.findViewById(R.id.image);
        }

        @Override
        public void bindData(ShareBean shareBean) {
            super.bindData(shareBean);

            content.setupShareBean(shareBean, mBindFull);
            content.setTag(this);
            content.setOnShareViewListener(this);
        }
    }

    private class VideoShareViewHolder extends ShareViewHolder {
        public VideoShareView content;

        public VideoShareViewHolder(View view) {
            super(view);
            this.content = (VideoShareView) view.findViewById(R.id.video);
        }

        @Override
        public void bindData(ShareBean shareBean) {
            super.bindData(shareBean);

            // Same wiring as the image holder. The extra 0 is passed to setupShareBean as it is.
            content.setupShareBean(shareBean, mBindFull, 0);
            content.setTag(this);
            content.setOnShareViewListener(this);
        }
    }

    /**
     * First rebinds every attached share row. Then, if auto-play is allowed, it sorts the rows by
     * their position field and picks a target. With one row, that row. With three, the middle one.
     * With two, the row showing more of itself. For any other count there is no target. It then
     * posts a SinglePlayEvent with the target video's auto-play key, or 0 when the target is
     * missing or is not a video.
     */
    public void checkPlay() {
        if (getActivity() == null) {
            return;
        }

        List<ShareViewHolder> visibleShareViewHolder = new ArrayList<>();
        // The loop also reads the index equal to the child count, where getChildAt returns null,
        // and the null check skips it.
        for (int i = 0; i <= mShareListView.getChildCount(); i++) {
            View view = mShareListView.getChildAt(i);
            if (view != null && view instanceof ViewGroup) {
                Object viewHolder = view.getTag();

                if (viewHolder != null && viewHolder instanceof ShareViewHolder) {
                    ShareViewHolder shareViewHolder = (ShareViewHolder) viewHolder;
                    shareViewHolder.refreshData();
                    visibleShareViewHolder.add(shareViewHolder);
                }
            }
        }

        if (canAutoPlay()) {
            LogUtils.d("VideoAutoPlay", "符合条件的position个数:" + visibleShareViewHolder.size());
            Collections.sort(visibleShareViewHolder, new Comparator<ShareViewHolder>() {
                @Override
                public int compare(ShareViewHolder lhs, ShareViewHolder rhs) {
                    return lhs.position - rhs.position;
                }
            });

            int position = -1;
            ShareViewHolder holder = null;
            if (visibleShareViewHolder.size() == 2) {
                LogUtils.d("VideoAutoPlay", "上面的position:" + visibleShareViewHolder.get(0).position);
                LogUtils.d("VideoAutoPlay", "下面的position:" + visibleShareViewHolder.get(1).position);

                int[] localtion1 = new int[2];
                int[] localtion2 = new int[2];

                visibleShareViewHolder.get(0).bottomFlag.getLocationInWindow(localtion1);
                visibleShareViewHolder.get(1).topFlag.getLocationInWindow(localtion2);

                // Example on a 1920-pixel screen: the upper row's bottom marker at y 700 against
                // 1920 - 1000 = 920 visible below the lower row's top marker. 700 is not greater
                // than 920, so the lower row is chosen.
                int topViewHeight = localtion1[1];
                int bottomViewHeight = localtion2[1];

                LogUtils.d("VideoAutoPlay", "上面的高度:" + topViewHeight);
                LogUtils.d("VideoAutoPlay", "下面的高度:" + (ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight));

                // 选择在屏幕中露出更多的那一个
                if (topViewHeight >
                        ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight) {
                    position = visibleShareViewHolder.get(0).position;
                    holder = visibleShareViewHolder.get(0);
                } else {
                    position = visibleShareViewHolder.get(1).position;
                    holder = visibleShareViewHolder.get(1);
                }
            } else if (visibleShareViewHolder.size() == 1) {
                position = visibleShareViewHolder.get(0).position;
                holder = visibleShareViewHolder.get(0);
            } else if (visibleShareViewHolder.size() == 3) {
                position = visibleShareViewHolder.get(1).position;
                holder = visibleShareViewHolder.get(1);
            }

            LogUtils.d("VideoAutoPlay", "目标position:" + position);

            if (null != holder && holder instanceof VideoShareViewHolder) {
                EventBusUtil.getInstance().getCommonEventBus().post(
                        new SinglePlayVideoView.SinglePlayEvent(((VideoShareViewHolder) holder).content.getAutoPlayKey()));
            } else {
                EventBusUtil.getInstance().getCommonEventBus().post(
                        new SinglePlayVideoView.SinglePlayEvent(0L));
            }
        }
    }

    /**
     * Setting 1 allows auto-play on any network, setting 0 never allows it, and any other value
     * allows it only on Wi-Fi. Example: setting 2 without Wi-Fi falls to the outer else and
     * returns false.
     */
    private boolean canAutoPlay() {
        boolean canPlay = true;
        int voicePlaySetting = getLoginAccount().getVideoSharePlaySetting();
        if (voicePlaySetting == 1 || NetworkUtils.isWifiConnected(getContext())) {
            if (voicePlaySetting == 0) {
                canPlay = false;
                LogUtils.d("VideoAutoPlay", "can not AutoPlay");
            } else {
                LogUtils.d("VideoAutoPlay", "canAutoPlay");
            }
        } else {
            canPlay = false;
            LogUtils.d("VideoAutoPlay", "can not AutoPlay");
        }
        return canPlay;
    }

    /**
     * Returns true only when it closed a visible share sheet, so the host can skip its own back
     * handling in that case.
     */
    public boolean onBackKeyDown() {
        boolean isHandle = false;
        if (mActionShareView != null && mActionShareView.isShowing()) {
            isHandle = true;
            mActionShareView.dismiss();
        }
        return isHandle;
    }


    /**
     * Besides the scroll callbacks used by the scroll listener, the host gets onGetPartyBean after
     * each network detail response.
     */
    public interface OnPartyShareListFragmentListener extends ScrollerUtils.ScrollListener {
        void onGetPartyBean(PartyBean party);
    }


    /**
     * May be left null. Every call site checks it first, so nothing is reported without a
     * listener.
     */
    public void setOnPartyShareListFragmentListener(OnPartyShareListFragmentListener listener) {
        mOnPartyShareListFragmentListener = listener;
    }
}
