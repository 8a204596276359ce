/*
 * Shows a paged, pull-to-refresh list of the user's exchange orders. Each page is fetched through
 * ShopController, and the same listener handles cached and network results. The listener appends
 * items to a shared list, which backs the inner adapter. It also advances a paging cursor and
 * turns scroll-triggered loading on or off. initData starts the first load from outside,
 * pull-to-refresh and the failure view restart from the first page, and the Mugen attacher
 * requests further pages near the list's end. Tapping a row opens that order's detail screen.
 */
package callara.client.android.petstar.ui.find.coin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ExchangeHistoryBean;
import callara.client.android.library.bean.GoodsInfoBean;
import callara.client.android.library.bean.OrderInfoBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExchangeOrdersFragment extends PetstarFragment {
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private ListView mRecyclerView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Holds the latest request so that a refresh or onDestroy can cancel it before its callbacks
     * fire.
     */
    private Controller mLastController;
    private LayoutInflater mLayoutInflater;

    /**
     * Shared by the adapter and the request callbacks; the adapter reads it directly, so every
     * change is followed by a notify call.
     */
    private List<ExchangeHistoryBean> mExchangeHistoryBeans = new ArrayList<ExchangeHistoryBean>();
    private final ScoreTasksRecyclerAdapter mExchangeHistorysRecyclerAdapter = new ScoreTasksRecyclerAdapter();

    /**
     * Paging cursor sent with each request. 0 marks a first-page load, and after each successful
     * response it is replaced by the server-supplied result.time.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Read by the Mugen callback so that a new load-more is not triggered while one is still in
     * flight.
     */
    private boolean isLoading;
    /**
     * Lets initData load only once unless the list is still empty.
     */
    private boolean isInitData = false;

    public static ExchangeOrdersFragment newInstance() {
        ExchangeOrdersFragment fragment = new ExchangeOrdersFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which inflates its rows with the same inflater.
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_score_order, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A user refresh skips the cache and goes straight to the network.
                refreshData(false);
            }
        });
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);
        // The footer starts hidden; onStart shows it only for pages after the first.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView.addFooterView(mLoadMoreView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here rather than in onViewCreated, together with the listeners
        // that depend on the activity.
        mRecyclerView.setAdapter(mExchangeHistorysRecyclerAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    ExchangeHistoryBean bean = (ExchangeHistoryBean) parent.getAdapter().getItem(position);
                    if (bean != null) {
                        // Opens the detail screen using the order id of the tapped history entry.
                        ExchangeOrderDetailActivity.launch(getActivity(), bean.orderInfo.orderId);
                    }
                }
            }
        });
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
        // The attacher is given an offset of 5 items on Wi-Fi and 2 otherwise, so loading starts
        // at different distances from the end.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending request; each callback also checks getActivity() before
        // touching views.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    public void initData() {
        // Loads on the first call, and again on later calls only if nothing has been loaded, for
        // example after a failed first attempt. The first load may show cached data.
        if (!isInitData || mExchangeHistoryBeans.isEmpty()) {
            isInitData = true;
            refreshData(true);
        }
    }

    private void refreshData(boolean isNeedCache) {
        // A refresh supersedes any running page request, so a stale page cannot be appended after
        // the list is reset.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        // Resetting the cursor makes the callbacks treat the response as a first page and clear
        // the list.
        mPageNextNo = 0;
        loadData(isNeedCache);
    }

    private void loadMoreData() {
        // Continues from the cursor left by the last response, always bypassing the cache.
        loadData(false);
    }

    private void loadData(boolean needCache) {
        mLastController = ShopController.getInstance().getExchangeHistoryList(getLoginAccount(), mPageNextNo, mPageSize, needCache, new Listener<GetExchangeHistorysBean>() {
            @Override
            public void onStart(Controller controller) {
                if (getActivity() != null) {
                    isLoading = true;
                    // A cursor above 0 means a later page, so the footer shows its loading text; a
                    // first-page load hides the footer instead.
                    if (mPageNextNo > 0) {
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        mLoadMoreView.loadMoreText();
                    } else {
                        mLoadMoreView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetExchangeHistorysBean result, Object... otherResults) {
                if (getActivity() != null) {
                    // At cursor 0 or 1 the cached result replaces the list rather than extending
                    // it. This branch does not change the cursor or the loading flag; onNext does.
                    if (mPageNextNo <= 1) {
                        mExchangeHistoryBeans.clear();
                        mExchangeHistorysRecyclerAdapter.notifyDataSetInvalidated();
                    }
                    if (result.historyList != null && !result.historyList.isEmpty()) {
                        mExchangeHistoryBeans.addAll(result.historyList);
                        mExchangeHistorysRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                if (getActivity() != null) {
                    // The full-screen loading state is shown only for a first-page load with no
                    // cache. Later pages rely on the footer.
                    if (mPageNextNo <= 0) {
                        mLoadingView.setLoading("正在载入中,请稍候...");
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetExchangeHistorysBean result, Object... otherResults) {
                if (getActivity() != null) {
                    // A first-page network result replaces whatever the cache already put into the
                    // list.
                    if (mPageNextNo <= 1) {
                        mExchangeHistoryBeans.clear();
                        mExchangeHistorysRecyclerAdapter.notifyDataSetInvalidated();
                    }
                    if (result != null) {
                        if (result.historyList != null && !result.historyList.isEmpty()) {
                            mExchangeHistoryBeans.addAll(result.historyList);
                            mExchangeHistorysRecyclerAdapter.notifyDataSetChanged();
                        }
                        if (result.historyList != null && !result.historyList.isEmpty()) {
                            // Paging stops once the loaded total reaches the server's count. For
                            // example, with count 45 and page size 20, the list holds 20 and then
                            // 40, which keeps loading enabled, and reaches 45 on the third page,
                            // which disables it.
                            if (mExchangeHistoryBeans.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        } else {
                            // An empty page also ends paging, whatever count says.
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }
                    }
                    if (!mExchangeHistoryBeans.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        // Shows the empty-state message only when the list holds nothing after
                        // this response.
                        mLoadingView.setNoDataVisible("您还没有兑换过商品，快去商城看看吧");
                    }
                    if (result != null) {
                        // The cursor is updated after the clear check above, so that check still
                        // sees the value this request was made with.
                        mPageNextNo = result.time;
                    }
                    isLoading = false;
                    mLoadMoreView.noMoreText();
                    // Reset in this order so that the footer, the loading flag and the
                    // pull-to-refresh indicator all leave their loading state together.
                    mPullToRefreshView.setRefreshComplete();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    // With nothing on screen, the error replaces the list and offers a retry,
                    // which reloads from the first page without the cache. Otherwise the list is
                    // kept and the error appears only as a toast.
                    if (mExchangeHistoryBeans.isEmpty()) {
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
                    mPullToRefreshView.setRefreshFail();
                    isLoading = false;
                    // Paging is re-enabled after an error so that scrolling can retry the same
                    // cursor.
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                }
            }
        });
    }

    /**
     * Adapter over the shared list, using the view-holder pattern to reuse row views.
     */
    private class ScoreTasksRecyclerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mExchangeHistoryBeans.size();
        }

        @Override
        public ExchangeHistoryBean getItem(int position) {
            return mExchangeHistoryBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            // A new row is inflated and tagged with its holder only when there is no recycled view
            // to reuse.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.score_order_list_item, null);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }
            ExchangeHistoryBean bean = getItem(position);
            OrderInfoBean orderInfo = bean.orderInfo;
            GoodsInfoBean goodsInfoBean = bean.goodsInfo;
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(goodsInfoBean.icon)));
            holder.name.setText(goodsInfoBean.name);
            holder.status.setText(orderInfo.expressStatusName);
            // Express status codes 2 and 3 get one text color, and all other codes get the second
            // color.
            if (orderInfo.expressStatus == 2 || orderInfo.expressStatus == 3) {
                holder.status.setTextColor(getResources().getColor(R.color.c507daf));
            } else {
                holder.status.setTextColor(getResources().getColor(R.color.cccccc));
            }
            holder.shopCountView.setText("共" + orderInfo.goodsCount + "件");
            // The displayed total is the per-item coin price times the quantity, e.g. 150 × 2
            // shows "300".
            holder.scoreView.setText("" + orderInfo.coinCount * orderInfo.goodsCount);
            return convertView;
        }
    }


    /**
     * Caches the row's child views so that findViewById runs once per inflated row instead of on
     * every bind.
     */
    private class PetViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView status;
        public View line;
        public TextView shopCountView;
        public TextView scoreView;

        public PetViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            status = (TextView) view.findViewById(R.id.status);
            line = view.findViewById(R.id.line);
            shopCountView = (TextView) view.findViewById(R.id.shop_count);
            scoreView = (TextView) view.findViewById(R.id.score);
        }
    }

}
