/*
 * Shows the logged-in user's own shares as a four-column grid of thumbnails, loaded page by page
 * from ShareController with pull-to-refresh and scroll-triggered paging. refreshData and
 * loadMoreData both go through loadData, and every result arrives in the single
 * mUserSharesListener, which merges pages into mShareBeans and pushes a copy to the adapter. The
 * paging cursor mPageNextNo, the isLoading flag and the load-more attacher together decide whether
 * another page may be requested. Publish and delete events from the common event bus patch the
 * same list, and tapping a cell opens the detail screen with every loaded share id.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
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
import callara.client.android.library.http.bean.GetUserSharesBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.petstar.ui.share.ISharePushMore;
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
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Also acts as an IShareLoadMore so another screen can ask it, by position, to fetch the next
 * page.
 */
public class MySpaceShareGridFragment extends PetstarFragment implements IShareLoadMore {
    private PullToRefreshView mPullToRefreshView;
    private RecyclerView mRecyclerView;
    private SharesRecyclerAdapter mSharesRecyclerAdapter;
    private LoadingView mLoadingView;
    private Controller mLastController;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    private LayoutInflater mLayoutInflater;

    /**
     * Master list of loaded shares in display order; the adapter never holds this instance, only
     * copies made in setData, so it can be changed freely and then re-pushed.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<>();
    // Paging cursor; the server returns the next value as a time stamp
    private long mPageNextNo = 1;
    /**
     * Number of shares requested per page; with 32 per page, a user with 40 shares needs two
     * requests.
     */
    private final int mPageSize = 32;
    /**
     * True from a request's onStart until its onNext or onError; the scroll attacher and loadMore
     * both read it so a second page request is not started while one is running.
     */
    private boolean isLoading;

    public static MySpaceShareGridFragment newInstance() {
        MySpaceShareGridFragment shareGridFragment = new MySpaceShareGridFragment();
        return shareGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_space_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.share_grid_recycler_view);

        // The column count given to the spacing decoration must match the four spans of the layout
        // manager below, or the gaps would not line up with the cells.
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 4));

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mSharesRecyclerAdapter = new SharesRecyclerAdapter();
        // The lookup is given both the adapter and the layout manager so span sizes are decided
        // per position, which lets header and footer rows be sized apart from the one-column share
        // cells.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mSharesRecyclerAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);

        mRecyclerView.setAdapter(mSharesRecyclerAdapter);

        // Scrolling near the end calls loadMoreData, but the attacher consults isLoading first so
        // a request already in flight is not duplicated.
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
        // On Wi-Fi a larger offset is used than on other connections.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 25 : 17);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering twice would throw or deliver events twice, so the check keeps repeated
        // onActivityCreated calls harmless.
        if (!EventBusUtil.getInstance().getCommonEventBus().isRegistered(this)) {
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        }
        // First load of the screen; with the list still empty this asks for cached data as well.
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            // A request still running would otherwise call back into a fragment whose views are
            // being torn down.
            mLastController.cancelController();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        if (mShareBeans != null) {
            mShareBeans.clear();
        }
    }

    /**
     * Resetting the cursor to 0 makes the listener treat the answer as the first page, clearing
     * old items and hiding the footer text; cache is only wanted when nothing is on screen yet,
     * e.g. the first call after creation.
     */
    public void refreshData() {
        mPageNextNo = 0;
        loadData(mShareBeans.isEmpty());
    }

    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        // Only one request is kept alive; starting a new one, such as a refresh during paging,
        // cancels the older so its pages cannot mix into the list.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // The current cursor is sent as is, so the next page is whatever value the last onNext
        // stored from result.time.
        mLastController = ShareController.getInstance().getUserShares(getLoginAccount(), needCache, getLoginAccount().getUid(), mPageNextNo, mPageSize, mUserSharesListener);
    }

    private Listener<GetUserSharesBean> mUserSharesListener = new Listener<GetUserSharesBean>() {

        @Override
        public void onStart(Controller controller) {
            // A null activity means the fragment is detached, so each callback below does nothing
            // rather than touch views.
            if (getActivity() != null) {
                isLoading = true;
                // A cursor above 0 means a later page is coming, so the footer shows its loading
                // text; on a refresh it stays hidden.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetUserSharesBean result, Object... otherResults) {
            if (getActivity() != null) {
                // A cursor of 0 after refresh or the initial 1 both count as the first page, so
                // cached items replace rather than extend the list.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                if (result.shares != null && !result.shares.isEmpty()) {
                    mShareBeans.addAll(result.shares);
                }
                mSharesRecyclerAdapter.setData(mShareBeans);
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            if (getActivity() != null) {
                // The full-screen loading state is shown only for a first-page load with no cache,
                // not while paging.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetUserSharesBean result, Object... otherResults) {
            if (getActivity() != null) {
                // First-page answers wipe the list before adding, so a refresh replaces stale
                // shares instead of appending to them.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                    mSharesRecyclerAdapter.setData(mShareBeans);
                }
                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);
                        mSharesRecyclerAdapter.setData(mShareBeans);
                    }

                    // An empty page stops paging; otherwise paging stays on while fewer shares are
                    // held than the server's total, e.g. count 40 after one page of 32 keeps it
                    // on, and after the next 8 it turns off.
                    if (result.shares == null || result.shares.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        if (mShareBeans.size() >= result.count ) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    }
                }

                // With shares present the loading view is hidden, otherwise an empty-state message
                // is shown.
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("您还没有发布过分享哦~");
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // The cursor is updated only after the checks above, which still needed the
                    // old value to know whether this was the first page.
                    mPageNextNo = result.time;
                }
                isLoading = false;

                // Ids of just this page are handed to the top activity when it can accept more, so
                // an open detail screen can extend its own list.
                if (result != null && result.shares != null && !result.shares.isEmpty()) {
                    Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    if (activity != null && activity instanceof ISharePushMore) {
                        List<Long> shareIds = new ArrayList<>();
                        int count = result.shares.size();
                        for (int i = 0; i < count; i++) {
                            shareIds.add(result.shares.get(i).id);
                        }
                        ((ISharePushMore) activity).pushMore(shareIds);
                    }
                }
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getActivity() != null) {
                // With nothing on screen the failure fills the view and offers a tap to retry via
                // refreshData; with shares already shown a toast is enough.
                if (mShareBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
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
                // Load-more is turned back on so further scrolling can retry the failed page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
            }

        }
    };

    /**
     * Builds the id array in the same order as mShareBeans so the tapped position matches an entry
     * in it.
     */
    private long[] getShareIds() {
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    @Override
    public void loadMore(int position) {
        // A next page is fetched only once the caller passes the middle of the list, e.g. with 64
        // items position 33 triggers it, and only when no request is running and paging is still
        // enabled.
        if (position > mSharesRecyclerAdapter.getItemCount() / 2 && !isLoading) {
            if (mLoadMoreAttacher.isLoadMoreEnabled()) {
                loadMoreData();
            }
        }
    }

    public void onEventMainThread(SharePublishEvent event) {
        // Only the user's own new shares belong here; they go to the front and the loading view is
        // hidden in case the empty state was showing.
        if (event.share.user.uid == getLoginAccount().getUid()) {
            mShareBeans.addFirst(event.share);
            mSharesRecyclerAdapter.setData(mShareBeans);
            mLoadingView.setLoading(false);
        }
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        // Only the first share with a matching id is removed, then the loop stops since ids are
        // expected to appear once.
        if (event.share.user.uid == getLoginAccount().getUid()) {
            Iterator<ShareBean> sharesIterator = mShareBeans.iterator();
            while (sharesIterator.hasNext()) {
                ShareBean share = sharesIterator.next();
                if (share.id == event.share.id) {
                    sharesIterator.remove();
                    break;
                }
            }
            mSharesRecyclerAdapter.setData(mShareBeans);
        }
    }

    private class SharesRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ShareBean, Object> {

        /**
         * Gives the adapter its own copy so later edits to mShareBeans from paging or events do
         * not change its items before the next notify; a null list is passed on unchanged.
         */
        public void setData(List<ShareBean> shareBeans) {
            if (shareBeans != null) {
                shareBeans = new LinkedList<ShareBean>(shareBeans);
            }
            setItems(shareBeans);
            // After onDestroy the recycler has no adapter, so no notification is sent then.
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
            ShareViewHolder viewHolder = null;
            // View type 1 is an image share and 2 a video share, each using its own layout with
            // the thumbnail forced square.
            if (viewType == 1) {
                View convertView = mLayoutInflater.inflate(R.layout.share_grid_item_one, viewGroup, false);
                viewHolder = new ShareViewHolder(convertView);
                viewHolder.icon.setAspectRatio(1.0f);
            } else if (viewType == 2) {
                View convertView = mLayoutInflater.inflate(R.layout.share_grid_item_one_video, viewGroup, false);
                viewHolder = new ShareViewHolder(convertView);
                viewHolder.icon.setAspectRatio(1.0f);
            }
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i) {
            // The single shared LoadMoreView becomes the footer, stretched to the full row width.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShareViewHolder shareViewHolder = (ShareViewHolder) viewHolder;
            shareViewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public int getItemViewType(int position) {
            // Header and footer positions fall through to the base class, so only real shares are
            // given type 1 or 2.
            if (!isHeaderPosition(position) && !isFooterPosition(position)) {
                ShareBean shareBean = getItem(position);
                if (shareBean.type == ShareBean.TYPE_IMAGE) {
                    return 1;
                } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                    return 2;
                }
            }
            return super.getItemViewType(position);
        }

    }

    private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView icon;

        public ShareViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }

        public void bindData(ShareBean shareBean) {
            // Image shares show their own picture URL and video shares their attachment, both in
            // the 160 WebP form from ImageDisplayer.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.url)));
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.attachment)));
            }
            // The listener is set on each bind since recycled views may now stand for a different
            // share.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The detail screen receives every loaded id and the tapped adapter position so it can
            // open at that share.
            ShareListDetailActivity.launch(getActivity(), getShareIds(), getAdapterPosition());
        }
    }

    /**
     * Wraps the footer view only; it needs no binding because the footer's state is driven through
     * mLoadMoreView directly.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }
}
