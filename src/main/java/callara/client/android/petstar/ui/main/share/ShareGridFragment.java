/*
 * Shows shares in a three-column grid, fetched page by page through ShareController, with
 * pull-to-refresh and scroll-triggered loading of further pages. refreshData resets the page
 * cursor and loadData cancels any running controller before starting a new request. Results arrive
 * in mGetNewSharesListener, which fills mShareBeans, hands the adapter a copy, turns Mugen's
 * load-more on or off, and stores result.time as the next cursor. onViewCreated must build the
 * views and adapter before onActivityCreated attaches them and may call initData. Publish and
 * delete events from the common event bus add a share at the head or remove one by id.
 */
package callara.client.android.petstar.ui.main.share;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.SharePublishEvent;
import callara.client.android.library.http.bean.GetNewSharesBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.headerrecyclerview.HeaderSpanSizeLookup;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.GridSpacesItemDecoration;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShareGridFragment extends PetstarFragment {

    /**
     * The fragment's working list of loaded shares. After each change, setData passes it to the
     * adapter, which keeps its own copy rather than this list.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<>();

    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private RecyclerView mRecyclerView;
    private SharesRecyclerAdapter mSharesRecyclerAdapter;

    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    /**
     * Set true in onStart and false in onNext and onError. Mugen reads it through isLoading() so
     * it does not fire onLoadMore while a request is running.
     */
    private boolean isLoading;

    /**
     * Cancelled before each new request and in onDestroy, so a new request replaces the one before
     * it.
     */
    private Controller mLastController;
    private LayoutInflater mLayoutInflater;

    /**
     * Cursor sent with each request. 0 means the first page. After a successful response it takes
     * result.time, so it is not a simple page counter.
     */
    private long mPageNextNo = 0;
    /**
     * 36 items fill 12 full rows of the three-column grid.
     */
    private final int mPageSize = 36;

    /**
     * Set by the first initData call. Later calls do nothing unless the list has become empty.
     */
    private boolean isInitData = false;

    /**
     * onActivityCreated reads autoInitData. With false, nothing loads until a caller invokes
     * initData.
     */
    public static ShareGridFragment newInstance(boolean autoInitData) {
        ShareGridFragment shareListFragment = new ShareGridFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("autoInitData", autoInitData);
        shareListFragment.setArguments(bundle);
        return shareListFragment;
    }

    public static ShareGridFragment newInstance() {
        return newInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflates with no parent. The fragment manager attaches the returned view.
        return mLayoutInflater.inflate(R.layout.fragment_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.share_grid_recycler_view);
        // The column count of 3 passed here matches the span count of the GridLayoutManager below.
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 3));
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mSharesRecyclerAdapter = new SharesRecyclerAdapter();
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mSharesRecyclerAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);

        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // The attacher is given offset 22 on Wi-Fi and 13 otherwise. The network is checked once
        // here and not again if it changes.
        mLoadMoreAttacher.setLoadMoreOffset( NetworkUtils.isWifiConnected(getContext()) ? 22 : 13);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setData runs before setAdapter, so getAdapter() is still null and no notify happens. The
        // placeholder footer object gives the adapter a footer row, which onCreateFooterViewHolder
        // fills with mLoadMoreView.
        mSharesRecyclerAdapter.setData(mShareBeans);
        mSharesRecyclerAdapter.setFooter(new Object());
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);
        // Registers only after the adapter is attached, because the event handlers call setData.
        // onDestroy unregisters it.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        if(getArguments().getBoolean("autoInitData")) {
            initData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancelling the last request and clearing the list are posted through
        // runOnBackgroundThread instead of running inline.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (mLastController != null) {
                    mLastController.cancelController();
                }

                mShareBeans.clear();
            }
        });
    }

    public void jumpToListHead() {
        if(mRecyclerView != null) {
            // When the first visible position is above 20 (for example 30), the list jumps
            // straight to the top. A closer position scrolls smoothly.
            if(((GridLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 20) {
                mRecyclerView.scrollToPosition(0);
            } else {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Refreshes only if init has not run yet or the list is empty, and only when 10 or fewer items
     * are loaded. Example: a publish event adds 1 share before the first call. Size 1 is at most
     * 10, so the call refreshes. A later call with 36 items and isInitData set does nothing.
     */
    public void initData() {
        if (!isInitData || mShareBeans.isEmpty()) {
            isInitData = true;
            if (mShareBeans.size() <= 10) {
                refreshData();
            }
        }
    }

    private void refreshData() {
        mPageNextNo = 0;
        // Asks for cached data only when nothing is shown yet, so a cached page appears only on a
        // cold start.
        loadData(mShareBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = ShareController.getInstance()
                .getNewShares(getLoginAccount(), needCache, mPageNextNo, mPageSize, mGetNewSharesListener);
    }

    /**
     * Ids follow the current list order, so the index of each id matches the adapter position
     * passed alongside them in onClick.
     */
    private long[] getShareIds() {
        long[] shareIds = new long[mShareBeans.size()];
        for(int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    private Listener<GetNewSharesBean> mGetNewSharesListener = new Listener<GetNewSharesBean>() {

        @Override
        public void onStart(Controller controller) {
            // Callbacks can arrive after the fragment has left its activity. Each callback skips
            // all view work in that case.
            if (getActivity() != null) {
                isLoading = true;
                // 显示加载更多试图
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetNewSharesBean result, final Object... otherResults) {
            if (getActivity() != null) {

                // A cached first page (cursor 0 or 1) replaces the list instead of being appended
                // to it.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }

                if(result.latest != null && !result.latest.isEmpty()) {
                    mShareBeans.addAll(result.latest);
                    mSharesRecyclerAdapter.setData(mShareBeans);
                }
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            if (getActivity() != null) {
                // On a cache miss for the first page, the full-screen loading message is shown.
                // Later pages rely on the footer view instead.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetNewSharesBean result, final Object... otherResults) {
            if (getActivity() != null) {

                // Same rule as the cache path: a first-page response replaces the list rather than
                // appending to it.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result != null) {
                    if(result.latest != null && !result.latest.isEmpty()) {
                        mShareBeans.addAll(result.latest);
                    }

                    mSharesRecyclerAdapter.setData(mShareBeans);

                    // Load-more stops when the page is empty, or when the loaded count reaches
                    // result.count. Example: with count 80, pages of 36 and 36 give 72, so
                    // load-more stays on and restarts. The next page adds 8, making 80, and
                    // load-more is switched off.
                    if(result.latest == null || result.latest.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else if (mShareBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }

                // Either hides the loading overlay or shows the empty-data message, depending on
                // whether any shares are loaded.
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂时没有数据哦");
                }
                mLoadMoreView.noMoreText();

                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // The cursor is updated only after the checks above have used the old value.
                    // That is why a first-page response still sees 0 and clears the list.
                    mPageNextNo = result.time;
                }
                isLoading = false;
            }

        }

        @Override
        public void onError(Controller controller, ClientException error) {

            if (getActivity() != null) {
                // With nothing on screen, a full fail view appears whose tap calls refreshData.
                // When items are already shown, only a toast with the error detail appears.
                if (mShareBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(true);
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            refreshData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();

                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                // Re-enables load-more so that scrolling retries the next page. The cursor is
                // unchanged.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        }
    };

    /**
     * Grid adapter over ShareBean items with a footer. No header is ever set, which is why the
     * header callbacks are empty or return null.
     */
    private class SharesRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ShareBean, Object> {

        /**
         * Copies the list so the adapter does not share the fragment's list. Before the adapter is
         * attached there is nothing to notify.
         */
        public void setData(List<ShareBean> shareBeans) {
            if (shareBeans != null) {
                shareBeans = new LinkedList<>(shareBeans);
            }
            setItems(shareBeans);
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int i) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // View type 1 is an image cell and view type 2 is a video cell. Both are forced square
            // with aspect ratio 1.
            if (viewType == 1) {
                View convertView = mLayoutInflater.inflate(R.layout.share_grid_item_one, viewGroup, false);
                viewHolder = new ShareViewHolder(convertView);
                ((ShareViewHolder)viewHolder).icon.setAspectRatio(1);
            } else if (viewType == 2) {
                View convertView = mLayoutInflater.inflate(R.layout.share_grid_item_one_video, viewGroup, false);
                viewHolder = new ShareViewHolder(convertView);
                ((ShareViewHolder)viewHolder).icon.setAspectRatio(1);
            }
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i) {
            // The footer reuses the fragment's single mLoadMoreView, laid out full width and
            // wrapped in height.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public int getItemViewType(int position) {
            // The base type is kept for footer and header positions. Item positions are remapped
            // from the share's type to 1 or 2, matching onCreateItemViewHolder.
            int viewType = super.getItemViewType(position);
            if(!isHeaderPosition(position) && !isFooterPosition(position)) {
                ShareBean shareBean = getItem(position);
                if(shareBean.type == ShareBean.TYPE_IMAGE) {
                    viewType = 1;
                } else if(shareBean.type == ShareBean.TYPE_VIDEO) {
                    viewType = 2;
                }
            }
            return viewType;
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShareViewHolder shareViewHolder = (ShareViewHolder) viewHolder;
            shareViewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        }
    }

    /**
     * Grid cell that shows a share's 160-size WebP thumbnail and opens the detail screen when
     * tapped.
     */
    private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView icon;

        public ShareViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }

        public void bindData(ShareBean shareBean) {
            if(shareBean.type == ShareBean.TYPE_IMAGE) {
                // Image shares load from url, while video shares load from attachment. Both go
                // through getWebP160PicUrl.
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.url)));
            } else if(shareBean.type == ShareBean.TYPE_VIDEO) {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.attachment)));
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes every loaded id plus this cell's adapter position, so the detail screen can
            // page through the whole loaded list.
            ShareListDetailActivity.launch(getActivity(), getShareIds(), getAdapterPosition());
        }
    }

    /**
     * Plain holder that wraps the load-more view in the footer row.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void deleteShare(int position) {
        // A position at or beyond the list size is ignored.
        if (mShareBeans != null && mShareBeans.size() > position) {
            mShareBeans.remove(position);
            mSharesRecyclerAdapter.setData(mShareBeans);
        }
    }

    public void addFirstShare(ShareBean shareBean) {
        if (mShareBeans != null) {
            mShareBeans.addFirst(shareBean);
            mSharesRecyclerAdapter.setData(mShareBeans);
        }
    }

    public void onEventMainThread(SharePublishEvent event) {
        // Builds a new ShareBean field by field. The likes and reviews go into new lists, so the
        // fragment's copy does not share those list objects with the event.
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

        addFirstShare(share);
        // Hides the loading view in case the list was empty and showing the no-data message before
        // this share arrived.
        mLoadingView.setLoading(false);
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        // Removes only the first share whose id matches. The break is needed because deleteShare
        // shrinks the list, which would leave count stale for later iterations.
        final int count = mShareBeans.size();
        for (int i = 0; i < count; i++) {
            ShareBean share = mShareBeans.get(i);
            if (share.id == event.share.id) {
                deleteShare(i);
                break;
            }
        }
    }
}
