/*
 * Lists the logged-in user's posts of three kinds (help, adopt and mate) in a paged RecyclerView.
 * A PageDataLoader drives the paging. Its two overridden load methods call
 * UserController.getMyPosts, cancelling any earlier request first. mGetMyPostsListener, set as the
 * loader's delegate, fills PostersRecyclerAdapter and decides whether more pages remain. The first
 * load runs from onCheckData when the adapter is empty and allows cache, while pull-to-refresh
 * reloads page one without cache. Event handlers registered in onPostCreate remove or update rows
 * when posts are deleted or adopt status changes, and onRelease cancels the pending request and
 * unregisters.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.PosterBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AdoptDeleteEvent;
import callara.client.android.library.events.AdoptUpdateStatusEvent;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.MateDeleteEvent;
import callara.client.android.library.http.bean.GetMyPostsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.MyPosterAdoptItem;
import callara.client.android.petstar.ui.adapteritem.MyPosterHelpItem;
import callara.client.android.petstar.ui.adapteritem.MyPosterMateItem;
import callara.client.android.petstar.ui.find.adopt.AdoptDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.mate.MateDetailActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class MyPosterListActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private LoadingView mLoadingView;

    private PullToRefreshView mPullToRefreshView;

    private RecyclerView mRecyclerView;

    private PostersRecyclerAdapter mPostersRecyclerAdapter;

    private PageDataLoader<GetMyPostsBean> mPostersPageDataLoader;

    /**
     * The single getMyPosts request in flight. Keeping it lets the next load or onRelease cancel
     * it, so first-page and next-page requests do not run side by side.
     */
    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MyPosterListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_posters);

        initTitleBar();

        mLoadingView = (LoadingView)findViewById(R.id.loadingView);

        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks for page one with needCache false.
                loadFirstPageData(false);
            }
        });

        mRecyclerView = (RecyclerView)findViewById(R.id.poster_recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xFFCCCCCC));
        // No item animator, so removeData and notifyItemChanged in the event handlers update rows
        // without animation.
        mRecyclerView.setItemAnimator(null);

        mPostersPageDataLoader = new PageDataLoader<GetMyPostsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetMyPostsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancels any earlier page request first, for example a next-page load still
                // running when the user refreshes.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // The listener comes from the loader. The loader forwards results to
                // mGetMyPostsListener, set as its delegate below.
                mLastController = UserController.getInstance().getMyPosts(getLoginAccount(), needCache, pageNextNo, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetMyPostsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Later pages are always requested with needCache false.
                mLastController = UserController.getInstance().getMyPosts(getLoginAccount(), false, pageNextNo, pageSize, listener);
            }
        };
        mPostersPageDataLoader.setPullToRefreshView(mPullToRefreshView);
        mPostersPageDataLoader.setLoadingView(mLoadingView);
        mPostersPageDataLoader.setDelegateLoadListener(mGetMyPostsListener);

        // The adapter starts without data. onCheckData treats an empty adapter as the signal to
        // start loading.
        mPostersRecyclerAdapter = new PostersRecyclerAdapter(null);
        mRecyclerView.setAdapter(mPostersRecyclerAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onRelease() {
        // Cancels the outstanding request and stops event delivery. The adapter itself is released
        // later, in onDestroy.
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPostersRecyclerAdapter != null) {
            mPostersRecyclerAdapter.release();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only while nothing is shown, so repeated checks do not reload rows already on
        // screen.
        if (mPostersRecyclerAdapter.isDataEmpty()) {
            initData();
        }
    }

    public void initData() {
        loadFirstPageData(true);
    }

    /**
     * isNeedCache is true for the initial load and false for pull-to-refresh.
     */
    private void loadFirstPageData(boolean isNeedCache) {
        mPostersPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("我的帖子");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private Listener<GetMyPostsBean> mGetMyPostsListener = new Listener<GetMyPostsBean>(){
        @Override
        public void onCacheComplete(Controller controller, GetMyPostsBean result, Object... resps) {
            if (result != null) {
                // isLoadFirst tells a first-page load, which replaces all rows, from a next-page
                // load, which appends.
                if (mPostersPageDataLoader.isLoadFirst()) {
                    mPostersRecyclerAdapter.setData(result.postList);
                } else {
                    mPostersRecyclerAdapter.addDatas(result.postList);
                }
            }
        }

        @Override
        public void onNext(Controller controller, GetMyPostsBean result, Object... resps) {
            if (result != null) {
                // Load-more turns off when the page is null or empty, or when the rows after this
                // page would reach result.count. getDataCount is read before this page is added,
                // and counts as 0 on a first load because setData replaces the rows. Example:
                // first page of 40 with count 100 gives 0 + 40 < 100, so load-more stays on. The
                // next 40 give 40 + 40 = 80, still on. A final 20 give 80 + 20 = 100 >= 100, so it
                // turns off.
                if (result.postList == null || result.postList.isEmpty() ||
                        (mPostersPageDataLoader.isLoadFirst()? 0 : mPostersRecyclerAdapter.getDataCount()) + result.postList.size() >= result.count) {
                    mPostersPageDataLoader.setLoadMoreEnabled(false);
                } else {
                    mPostersPageDataLoader.setLoadMoreEnabled(true);
                }
                if (mPostersPageDataLoader.isLoadFirst()) {
                    mPostersRecyclerAdapter.setData(result.postList);
                } else {
                    mPostersRecyclerAdapter.addDatas(result.postList);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // After a load finishes with no rows, shows the empty-list message instead of a blank
            // list.
            if (mPostersRecyclerAdapter.isDataEmpty()) {
                mPostersPageDataLoader.setNoDataVisible("您还没发布过帖子哦");
            }
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            // With no rows the whole list shows the failure. With rows already shown they stay
            // visible and the error appears only as a toast.
            if (mPostersRecyclerAdapter.isDataEmpty()) {
                mPostersPageDataLoader.setLoadFail(e.getDetail());
            } else {
                ToastUtils.show(getContext(), e.getDetail());
            }
        }
    };


    /*********************************************************************************************/
    /****************************************PostersRecyclerAdapter*******************************/
    /*********************************************************************************************/
    private class PostersRecyclerAdapter extends CommonRcvAdapter<PosterBean> {

        /**
         * Values of PosterBean.type. The event handlers pass them to deleteData too.
         */
        static final int TYPE_HELP = 1;
        static final int TYPE_ADOPT = 2;
        static final int TYPE_MATE = 3;


        protected PostersRecyclerAdapter(List<PosterBean> datas) {
            super(datas);
        }

        @Override
        public boolean hasFootView() {
            // The load-more footer appears only while more pages remain and at least one row
            // exists.
            return mPostersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public int getItemType(int position, PosterBean posterBean) {
            // The view type is PosterBean.type itself, so onCreateItem receives 1, 2 or 3 for the
            // known kinds.
            return posterBean.type;
        }

        /**
         * Each known type gets its own row item, whose click opens that post's detail screen by
         * id. Clicks are ignored when the post lacks its nested bean. Any other type gets null.
         */
        @Override
        public AdapterItem<PosterBean> onCreateItem(int type) {
            if (type == TYPE_HELP) {
                return new MyPosterHelpItem(){
                    @Override
                    public void onClickItem(PosterBean model, int position) {
                        ExpertHelpBean expertHelpBean = model.getExpertHelpBean();
                        if (expertHelpBean != null) {
                            ExpertHelpDetailActivity.launch(getActivity(), expertHelpBean.id);
                            // Only help rows record a statistics event on click.
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13113));
                        }
                    }
                };
            } else if (type == TYPE_ADOPT) {
                return new MyPosterAdoptItem(){
                    @Override
                    public void onClickItem(PosterBean model, int position) {
                        AdoptDetailBean adoptDetailBean = model.getAdoptDetailBean();
                        if (adoptDetailBean != null) {
                            AdoptDetailActivity.launch(getActivity(), adoptDetailBean.id);
                        }
                    }
                };
            } else if (type == TYPE_MATE) {
                return new MyPosterMateItem(){
                    @Override
                    public void onClickItem(PosterBean model, int position) {
                        if (model.getMateDetailBean() != null) {
                            MateDetailActivity.launch(getActivity(), model.getMateDetailBean().id);
                        }
                    }
                };
            }
            return null;
        }
    }

    public void onEventMainThread(DeleteExpertHelpEvent event) {
        // The second argument selects the post type.
        deleteData(event.helpId, PostersRecyclerAdapter.TYPE_HELP);
    }

    public void onEventMainThread(AdoptDeleteEvent event) {
        // Removes the adopt post with this id, if listed.
        deleteData(event.adoptId, PostersRecyclerAdapter.TYPE_ADOPT);
    }

    public void onEventMainThread(MateDeleteEvent event) {
        // Removes the mate post with this id, if listed.
        deleteData(event.mateId, PostersRecyclerAdapter.TYPE_MATE);
    }

    /**
     * Finds the first adopt row whose adopt id matches and rewrites its status in place on the
     * bean the adapter holds. event.type 1 sets status 2 and type 2 sets status 4. Any other type
     * leaves the status as it was, but the row is still redrawn.
     */
    public void onEventMainThread(AdoptUpdateStatusEvent event) {
        if (!mPostersRecyclerAdapter.isDataEmpty()) {
            List<PosterBean> list = mPostersRecyclerAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                PosterBean posterBean = list.get(i);
                if (posterBean.getAdoptDetailBean() != null && posterBean.type == PostersRecyclerAdapter.TYPE_ADOPT && posterBean.getAdoptDetailBean().id == event.adoptId) {
                    AdoptDetailBean detailBean = posterBean.getAdoptDetailBean();
                    // map the event type onto the adopt status
                    if (event.type == 1L) {
                        detailBean.status = 2;
                    } else if (event.type == 2L) {
                        detailBean.status = 4;
                    }
                    // Redraws only the changed row, and the loop stops there because at most one
                    // row is updated.
                    mPostersRecyclerAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first row whose type and nested id both match. Checking type as well as id
     * keeps, for example, a help post with id 5 when an adopt post with id 5 is deleted. The loop
     * breaks right after removeData, so later indices are never read against the shifted list.
     */
    private void deleteData(long itemId, int type) {
        if (!mPostersRecyclerAdapter.isDataEmpty()) {
            List<PosterBean> list = mPostersRecyclerAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                PosterBean posterBean = list.get(i);
                if (type == PostersRecyclerAdapter.TYPE_HELP && posterBean.type == PostersRecyclerAdapter.TYPE_HELP) {
                    if (posterBean.getExpertHelpBean() != null && posterBean.getExpertHelpBean().id == itemId) {
                        mPostersRecyclerAdapter.removeData(i);
                        break;
                    }
                } else if (type == PostersRecyclerAdapter.TYPE_ADOPT && posterBean.type == PostersRecyclerAdapter.TYPE_ADOPT) {
                    if (posterBean.getAdoptDetailBean() != null && posterBean.getAdoptDetailBean().id == itemId) {
                        mPostersRecyclerAdapter.removeData(i);
                        break;
                    }
                } else if (type == PostersRecyclerAdapter.TYPE_MATE && posterBean.type == PostersRecyclerAdapter.TYPE_MATE) {
                    if (posterBean.getMateDetailBean() != null && posterBean.getMateDetailBean().id == itemId) {
                        mPostersRecyclerAdapter.removeData(i);
                        break;
                    }
                }
            }
            // Once the last row is deleted, shows the same empty-list message that onComplete
            // uses.
            if (mPostersRecyclerAdapter.isDataEmpty()) {
                mPostersPageDataLoader.setNoDataVisible("您还没发布过帖子哦");
            }
        }
    }
}
