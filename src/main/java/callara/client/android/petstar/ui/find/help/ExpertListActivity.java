/*
 * Shows a paged, pull-to-refresh list of experts for one category and opens an expert's space when
 * a row is tapped. launch passes the category type and name. onCreate builds the views only for a
 * nonzero type, and onPostCreate then starts the first load. Each page request goes through
 * loadData to FindHelpController.getExpertList with mPageNextNo and mPageSize. Its callbacks fill
 * mExpertBeanList, advance the page counter and switch Mugen's scroll-triggered loading on or off.
 * initData resets to page 0 and cancels the pending request; it serves both pull-to-refresh and
 * error retry. isLoading lets Mugen skip triggering while a request runs.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExpertListActivity extends PetstarActivity {
    private static final String CATEGORY_TYPE = "category_type";
    private static final String CATEGORY_NAME = "category_name";

    private TitleBar mTitleBar;

    private int mCategoryType;
    private String mCategoryName;
    /**
     * Zero-based index of the next page to request. At 0 the next response replaces the list, and
     * above 0 it is appended. Only onNext increments it, so cache hits and errors leave it
     * unchanged.
     */
    private int mPageNextNo;
    private final int mPageSize;

    private ListView mRecyclerView;
    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Handle of the most recent request, overwritten by each loadData, so initData and finish can
     * cancel it.
     */
    private Controller mLastController;
    /**
     * Set in onStart and cleared in onNext and onError; Mugen reads it through isLoading() to
     * avoid overlapping page requests.
     */
    private boolean isLoading;

    private LayoutInflater mLayoutInflater;
    private final List<ExpertBean> mExpertBeanList = new ArrayList<>();
    private final ExpertAdapter mAdapter = new ExpertAdapter();

    public ExpertListActivity() {
        this.mPageNextNo = 0;
        this.mPageSize = 20;
    }

    public static void launch(Activity activity, int type, String name) {
        if (activity != null) {
            Intent intent = new Intent(activity, ExpertListActivity.class);
            intent.putExtra(CATEGORY_TYPE, type);
            intent.putExtra(CATEGORY_NAME, name);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mCategoryType = intent.getIntExtra(CATEGORY_TYPE,0);
        mCategoryName = intent.getStringExtra(CATEGORY_NAME);
        // With a zero type no layout or views are created; onPostCreate checks the same condition,
        // so initData never runs against null views.
        if(mCategoryType != 0) {
            setContentView(R.layout.activity_expert);

            mLayoutInflater = LayoutInflater.from(this);

            initTitleBar();

            mLoadMoreView = new LoadMoreView(getActivity());
            mLoadMoreView.setVisibility(View.GONE);
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);

            mRecyclerView = (ListView) findViewById(R.id.recycler_view);
            // The footer wraps the adapter, so parent.getAdapter() in the click handler counts the
            // footer row too.
            mRecyclerView.addFooterView(mLoadMoreView);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position is checked against the wrapped count, which includes the footer;
                    // tapping the footer yields a null item, which the null check below skips.
                    if (position < 0 || position >= parent.getAdapter().getCount()) {
                        return;
                    }
                    ExpertBean bean = (ExpertBean) parent.getAdapter().getItem(position);
                    if (bean != null) {
                        ExpertSpaceActivity.launch(getActivity(), bean.uid);
                    }
                }
            });

            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    initData();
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
            // The offset is 5 on Wi-Fi and 2 otherwise, and it is read once at creation, so a
            // later network change does not update it.
            mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        if (mCategoryType != 0) {
            initData();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Any request still pending is cancelled whenever the screen closes, including through the
        // back arrow.
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData(){
        // Cancelling comes before the reset, because the old request's callbacks read the shared
        // mPageNextNo and would otherwise treat their data as the new page 0.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 0;
        // The cache is offered only when the list is empty, so a pull-to-refresh over existing
        // rows always asks the network.
        if(mExpertBeanList.isEmpty()){
            loadData(true);
        }else{
            loadData(false);
        }
    }

    private void loadMoreData(){
        // Requests page mPageNextNo without cache; its result is appended because the counter is
        // above 0 after the first successful page.
        loadData(false);
    }

    private void loadData(boolean enableCache){
        mLastController = FindHelpController.getInstance().getExpertList(getLoginAccount(), mCategoryType, mPageNextNo, mPageSize, enableCache, new Listener<ExpertListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer spinner shows only for later pages; the first page relies on the
                // loading view and the pull indicator.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, ExpertListBean result, Object... params) {
                // A cached first page replaces the list. Scroll loading stays off until onNext
                // learns whether more pages exist, and the page counter is not advanced here.
                if (mPageNextNo <= 0) {
                    mExpertBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }

                if (result.expertList != null && !result.expertList.isEmpty()) {
                    mExpertBeanList.addAll(result.expertList);
                    mAdapter.notifyDataSetChanged();
                }

                mLoadMoreAttacher.setLoadMoreEnabled(false);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The full-screen spinner is shown only when the first page has no cached copy.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, ExpertListBean result, Object... params) {
                if (mPageNextNo <= 0) {
                    mExpertBeanList.clear();
                    mAdapter.notifyDataSetInvalidated();
                }

                // A null result leaves the paging state untouched but still updates the loading
                // view and advances the page counter.
                if (result != null) {
                    if (result.expertList != null && !result.expertList.isEmpty()) {
                        mExpertBeanList.addAll(result.expertList);
                        mAdapter.notifyDataSetChanged();
                    }

                    if (result.expertList == null || result.expertList.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                        mLoadMoreView.noMoreText();
                    } else if (mExpertBeanList.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                        mLoadMoreView.noMoreText();
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }

                if (!mExpertBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有专家哦");
                }

                // The footer text says there is no more data only once paging has stopped.
                mPullToRefreshView.setRefreshComplete();

                // The increment comes after the page-0 check above. The first success therefore
                // replaces the list and moves to 1, and the next loadMoreData appends page 1.
                mPageNextNo++;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // The retry goes through initData, so it cancels and restarts from page 0 rather
                // than repeating the failed page.
                if (mExpertBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(e.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
                // The footer shows its no-more text, but loading is re-enabled and isLoading
                // cleared, so scrolling to the end retries the same mPageNextNo, which the error
                // did not advance.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();

        mTitleBar.setTitleView("医生专家团");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private class ViewHolder {
        public UserAvatarView icon;
        public TextView name;
        public TextView content;

        public ViewHolder(View view) {
            this.icon = (UserAvatarView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.content = (TextView) view.findViewById(R.id.content);
        }
    }

    /**
     * Adapter over mExpertBeanList only; the footer row is supplied by the ListView wrapper, not
     * by this count.
     */
    private class ExpertAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mExpertBeanList.size();
        }

        @Override
        public ExpertBean getItem(int position) {
            return mExpertBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_expert_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ExpertBean bean = getItem(position);
            // The avatar loads from the 160-size WebP URL built from bean.icon.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.icon)), false, true);
            holder.name.setText(bean.name);
            holder.content.setText(bean.title);
            // Every row sets one of the two gender icons, so a recycled row never keeps the
            // previous expert's icon.
            if (bean.isBoy()) {
                holder.name.setCompoundDrawables(null,null, DrawableUtil.getDrawable(getContext(), R.drawable.icon_space_boy),null);
            }else {
                holder.name.setCompoundDrawables(null,null, DrawableUtil.getDrawable(getContext(), R.drawable.icon_space_girl),null);
            }

            return convertView;
        }
    }
}
