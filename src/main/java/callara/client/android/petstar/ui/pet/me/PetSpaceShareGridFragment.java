/*
 * Shows one pet's shares as a four-column grid of thumbnails, loaded page by page from
 * ShareController with pull-to-refresh and scroll-triggered loading. The first load may be served
 * from cache, while refreshes and further pages go to the network. Every request reports to a
 * single listener, which merges each page into the shared mShareBeans list and pushes a copy of it
 * to the adapter. The listener then moves the page cursor to the next page and turns further
 * loading on or off. Event-bus handlers also insert or remove single shares, and tapping a cell
 * opens the detail screen with every loaded share id and the tapped position.
 */
package callara.client.android.petstar.ui.pet.me;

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
import callara.client.android.library.http.bean.GetPetSharesBean;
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * The petId argument must be set, as newPetSharesInstance does, because every load reads it from
 * the arguments.
 */
public class PetSpaceShareGridFragment extends PetstarFragment {

    /**
     * Mugen attacher that calls loadMoreData near the end of the list; onNext and onError switch
     * it on and off.
     */
    private BaseAttacher mLoadMoreAttacher;
    private LoadingView mLoadingView;
    private RecyclerView mRecyclerView;
    private SharesRecyclerAdapter mSharesRecyclerAdapter;
    /**
     * Shares in display order, owned by this fragment; the adapter only ever gets copies of it, so
     * each change needs a setData call to show.
     */
    private final LinkedList<ShareBean> mShareBeans = new LinkedList<>();

    /**
     * True from a request's onStart until its onNext or onError, and reported to Mugen so it does
     * not ask for another page meanwhile.
     */
    private boolean isLoading;
    private LoadMoreView mLoadMoreView;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Cursor sent with each request: refreshData sets it to 0 and onNext replaces it with the
     * result's time field, so after the first page it is not a page count. Values of 1 or less
     * mark a first page, which clears the list.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 32;
    /**
     * The only request still wanted; it is cancelled before a new one starts and when the fragment
     * is destroyed.
     */
    private Controller mLastController;

    private LayoutInflater mLayoutInflater;

    /**
     * Sole way to pass the pet id; loadData reads it back under the same "petId" key.
     */
    public static PetSpaceShareGridFragment newPetSharesInstance(long petId) {
        Bundle bundle = new Bundle();
        bundle.putLong("petId", petId);
        PetSpaceShareGridFragment fragment = new PetSpaceShareGridFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated with no parent, so the layout root's own layout params are not applied against
        // a container.
        return mLayoutInflater.inflate(R.layout.fragment_space_share_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadMoreView = new LoadMoreView(getActivity());
        // The footer view is built once here and reused as the adapter's footer, so its text and
        // visibility are driven from the listener.
        mLoadMoreView.noMoreText();
        mLoadMoreView.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.share_grid_recycler_view);
        // The spacing decoration and the layout manager are both given 4 columns and must be kept
        // in step.
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 4));
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        mRecyclerView.setLayoutManager(layoutManager);

        mSharesRecyclerAdapter = new SharesRecyclerAdapter();
        // The span lookup is given both the adapter and the layout manager so it can set span
        // sizes for header and footer positions as well as items.
        final HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mSharesRecyclerAdapter, layoutManager);
        layoutManager.setSpanSizeLookup(headerSpanSizeLookup);
        mRecyclerView.setAdapter(mSharesRecyclerAdapter);

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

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
        // A larger trigger offset on Wi-Fi (17) than otherwise (5), so the next page is requested
        // further from the end of the list on Wi-Fi.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 17 : 5);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always goes to the network, unlike the first load, which allows cache.
                refreshData(false);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the event handlers below only run
        // between those two calls.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Runs after registration, so share events that arrive while the first page loads are not
        // lost.
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending request so its listener does not run against a fragment that is going
        // away.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // Only the first load accepts cached data; onCacheComplete can show it before the network
        // answer arrives.
        refreshData(true);
    }

    private void refreshData(boolean isNeedCache) {
        // A cursor of 0 makes onStart hide the footer and makes onCacheComplete and onNext clear
        // the list before adding.
        mPageNextNo = 0;
        loadData(isNeedCache);
    }

    /**
     * Continues from the cursor left by the last onNext, without cache.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private long mPetId;

    private void loadData(boolean needCache) {
        // Set on every load so the event handlers can compare incoming shares with it; before the
        // first load it is 0.
        mPetId = getArguments().getLong("petId");
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = ShareController.getInstance().getPetShares(getLoginAccount(), needCache, mPetId, mPageNextNo, mPageSize, mPetSharesListener);
    }

    /**
     * Ids are in list order, so a cell's adapter position indexes the same share in this array.
     */
    private long[] getShareIds() {
        long[] shareIds = new long[mShareBeans.size()];
        for (int i = 0; i < shareIds.length; i++) {
            shareIds[i] = mShareBeans.get(i).id;
        }
        return shareIds;
    }

    /**
     * Every callback first checks getActivity() so results that arrive after the fragment is
     * detached change nothing.
     */
    private Listener<GetPetSharesBean> mPetSharesListener = new Listener<GetPetSharesBean>() {

        @Override
        public void onStart(Controller controller) {
            if (getActivity() != null) {
                isLoading = true;
                // A cursor above 0 means a further page, so the footer shows its loading text; a
                // refresh hides it and relies on the pull indicator instead.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetPetSharesBean result, Object... datas) {
            if (getActivity() != null) {
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }
                // Unlike onNext, this path does not touch paging state, so the network answer that
                // follows still decides whether more pages load.
                if (result.shares != null && !result.shares.isEmpty()) {
                    mShareBeans.addAll(result.shares);
                }
                mSharesRecyclerAdapter.setData(mShareBeans);
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            if (getActivity() != null) {
                // Only a refresh with no cache shows the full-screen loading state; further pages
                // keep the grid visible.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetPetSharesBean result, Object... datas) {
            if (getActivity() != null) {
                // A refresh's network page replaces any cached page shown before it, so cached and
                // fresh items are not both shown.
                if (mPageNextNo <= 1) {
                    mShareBeans.clear();
                }

                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mShareBeans.addAll(result.shares);
                    }

                    mSharesRecyclerAdapter.setData(mShareBeans);

                    // Loading stops on an empty page or once the list holds result.count items.
                    // With count 70 and pages of 32: 32 and 64 keep it on, and the third page
                    // reaches 70 and turns it off.
                    if (result.shares == null || result.shares.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else if (mShareBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }

                // Runs even for a null result, so an empty list after a refresh shows the no-data
                // state.
                if (!mShareBeans.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂时没有数据哦");
                }
                mLoadMoreView.noMoreText();
                if (result != null) {
                    // The next request continues from the time field of this result; a null result
                    // leaves the cursor as it was.
                    mPageNextNo = result.time;
                }
                isLoading = false;
                mPullToRefreshView.setRefreshComplete();
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getActivity() != null) {
                // With nothing on screen the failure fills the view and offers a retry that
                // refreshes; with shares already shown a toast is enough.
                if (mShareBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            refreshData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                // Left on after a failure so scrolling near the end asks for the same page again,
                // the cursor being unchanged.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
                mPullToRefreshView.setRefreshFail();
            }
        }
    };

    /**
     * A newly published share for this pet goes to the front of the grid; shares of other pets are
     * ignored.
     */
    public void onEventMainThread(SharePublishEvent event) {
        if (event.share.pet.id == mPetId) {
            mShareBeans.addFirst(event.share);
            mSharesRecyclerAdapter.setData(mShareBeans);
        }
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        if (event.share.pet.id == mPetId) {
            // Removes only the first share with a matching id, then stops searching.
            Iterator<ShareBean> shareBeanIterator = mShareBeans.iterator();
            while (shareBeanIterator.hasNext()) {
                ShareBean shareBean = shareBeanIterator.next();
                if (shareBean.id == event.share.id) {
                    shareBeanIterator.remove();
                    break;
                }
            }
            mSharesRecyclerAdapter.setData(mShareBeans);
        }
    }

    private class SharesRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ShareBean, Object> {

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            ShareViewHolder viewHolder = null;
            // View types 1 and 2 come from getItemViewType: 1 for images and 2 for videos, each
            // with its own layout and square cells.
            if (viewType == 1) {
                View itemView = mLayoutInflater.inflate(R.layout.share_grid_item_one, parent, false);
                viewHolder = new ShareViewHolder(itemView);
                viewHolder.icon.setAspectRatio(1.f);
            } else if (viewType == 2) {
                View itemView = mLayoutInflater.inflate(R.layout.share_grid_item_one_video, parent, false);
                viewHolder = new ShareViewHolder(itemView);
                viewHolder.icon.setAspectRatio(1.f);
            }
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        public int getItemViewType(int position) {
            // Header and footer positions, and shares of any other type, fall back to the base
            // adapter's view type.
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

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShareViewHolder viewHolder = (ShareViewHolder) holder;
            viewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        public void setData(List<ShareBean> items) {
            if (items != null) {
                // Copied so that later changes to mShareBeans by the fragment do not reach the
                // adapter until setData is called again.
                items = new LinkedList<>(items);
            }
            setItems(items);
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView icon;

        public ShareViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        }

        public void bindData(ShareBean shareBean) {
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                // Images load from the share's url and videos from its attachment, both through
                // ImageDisplayer's 160 WebP URL.
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.url)));
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.attachment)));
            }
            // The holder itself is the click listener, so onClick reads the position at tap time
            // rather than at bind time.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the full id list with this cell's adapter position, so the detail screen can
            // page through every loaded share from the tapped one.
            ShareListDetailActivity.launch(getActivity(), getShareIds(), getAdapterPosition());
        }
    }
}
