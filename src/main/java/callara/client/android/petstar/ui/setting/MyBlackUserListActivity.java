/*
 * Shows the logged-in account's blacklist as a paged, pull-to-refresh list and keeps it in step
 * with block and follow events. A PageDataLoader drives the paging: its two load callbacks each
 * start a getBlackList request through UserController, and every result goes to
 * mGetBlackUserListListener, which turns load-more on or off and fills or extends the adapter.
 * Only one request is held, in mLastController, and a new load or onRelease cancels it. Event-bus
 * handlers, registered in onPostCreate, add or drop rows as users are blocked, unblocked or
 * followed elsewhere. A long press on a row offers removal, which unblocks that user.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnBlackEvent;
import callara.client.android.library.http.bean.GetBlackUserList;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.BlackUserListItem;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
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

/**
 * 我的黑名单
 */
public class MyBlackUserListActivity extends PetstarActivity {
    private LoadingView mLoadingView;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private UsersRecyclerAdapter mUsersRecyclerAdapter;
    private PageDataLoader<GetBlackUserList> mBlackUsersPageDataLoader;

    /**
     * The single in-flight blacklist request. Each new load cancels it first, so a slower earlier
     * response cannot reach the shared listener after a newer one and replace or double the rows.
     */
    private Controller mLastController;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if(activity != null) {
            activity.startActivity(new Intent(activity, MyBlackUserListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_black_user);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        initTitleBar();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));//LinearLayoutManager
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xFFCCCCCC));//添加分割线
        mRecyclerView.setItemAnimator(null);

        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false for needCache, unlike initData, which passes true for the first
                // load.
                loadFirstPageData(false);
            }
        });

        // The last constructor argument is 5 when Wi-Fi is connected and 2 otherwise; it is read
        // once, when the activity is created.
        mBlackUsersPageDataLoader = new PageDataLoader<GetBlackUserList>(mRecyclerView, true, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetBlackUserList> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Only the first page passes needCache through; next pages below always pass
                // false.
                mLastController = UserController.getInstance().getBlackList(getLoginAccount(), needCache, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetBlackUserList> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getBlackList(getLoginAccount(), false, pageNum, pageSize, listener);
            }
        };
        mBlackUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mBlackUsersPageDataLoader.setLoadingView(mLoadingView);
        // Every page result reaches the delegate listener, so load-more state and the row list are
        // decided in mGetBlackUserListListener.
        mBlackUsersPageDataLoader.setDelegateLoadListener(mGetBlackUserListListener);

        // The adapter starts with no data; rows arrive only after onCheckData calls initData or
        // the user pulls to refresh.
        mUsersRecyclerAdapter = new UsersRecyclerAdapter(null);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Paired with the unregister in onRelease; the onEventMainThread handlers below are only
        // called while registered.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancelling here keeps a pending response from reaching the listener after release.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUsersRecyclerAdapter != null) {
            mUsersRecyclerAdapter.release();
        }
    }

    /**
     * Sends the unblock request with a null listener and removes the row at once, without waiting
     * for the server. If that empties the list, the empty-state picture and message go straight
     * onto mLoadingView.
     */
    private void cancelBlack(int position, UserBean userBean) {
        UserController.getInstance().cancelBlack(getLoginAccount(), userBean, null);
        mUsersRecyclerAdapter.removeData(position);
        if (mUsersRecyclerAdapter.isDataEmpty()) {
            mLoadingView.setNoDataDrawable(R.drawable.default_empty_black_user);
            mLoadingView.setNoDataVisible("没有萌友被加入黑名单哦~");
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Loads only when the adapter has no rows, so coming back to a filled screen does not
        // fetch again; that load asks for cached data.
        if(mUsersRecyclerAdapter.isDataEmpty()) {
            initData();
        }
    }

    public void initData() {
        loadFirstPageData(true);
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mBlackUsersPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setTitleView("黑名单");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Receives every page from the loader; isLoadFirst tells whether the page replaces the list or
     * extends it.
     */
    private Listener<GetBlackUserList> mGetBlackUserListListener = new Listener<GetBlackUserList>() {
        @Override
        public void onStart(Controller controller) {
            mBlackUsersPageDataLoader.setLoading();
        }

        @Override
        public void onNext(Controller controller, GetBlackUserList result, Object... otherResults) {
            if(result != null) {
                if(result.blackList != null && !result.blackList.isEmpty()) {
                    // dataCount is read before the new rows are added below, and is 0 for a first
                    // page because setData replaces the list. Example with count 50: first page of
                    // 20 gives 0+20 < 50, so load-more stays on; a second page of 20 gives 20+20 =
                    // 40 < 50, still on; a third of 10 gives 40+10 = 50 ≥ 50, so it turns off.
                    int dataCount = mBlackUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount();
                    if(dataCount + result.blackList.size() >= result.count) {
                        mBlackUsersPageDataLoader.setLoadMoreEnabled(false);
                    } else {
                        mBlackUsersPageDataLoader.setLoadMoreEnabled(true);
                    }
                } else {
                    // A null or empty page always ends paging.
                    mBlackUsersPageDataLoader.setLoadMoreEnabled(false);
                }

                if (mBlackUsersPageDataLoader.isLoadFirst()) {
                    mUsersRecyclerAdapter.setData(result.blackList);
                } else {
                    mUsersRecyclerAdapter.addDatas(result.blackList);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // Runs after each finished load and shows the empty state only when no rows remain.
            if(mUsersRecyclerAdapter.isDataEmpty()) {
                mBlackUsersPageDataLoader.setNoDataDrawable(R.drawable.default_empty_black_user);
                mBlackUsersPageDataLoader.setNoDataVisible("没有萌友被加入黑名单哦~");
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // With no rows, the loader shows the failure state; with rows, only a toast appears so
            // the shown list is kept.
            if(mUsersRecyclerAdapter.isDataEmpty()) {
                mBlackUsersPageDataLoader.setLoadFail(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }
    };

    /**
     * Adds the newly blocked user unless the adapter already reports it as contained.
     */
    public void onEventMainThread(BlackEvent event) {
        if (getActivity() != null) {
            if(!mUsersRecyclerAdapter.contains(event.user)) {
                mUsersRecyclerAdapter.addNoRepeatData(event.user);
            }
        }
    }

    /**
     * Removes the first row whose uid matches and stops; unlike the follow handlers it does not
     * switch to the empty state.
     */
    public void onEventMainThread(UnBlackEvent event) {
        if (getActivity() != null) {
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for (int i = 0; i < users.size(); i++) {
                UserBean bean = users.get(i);
                if(bean.uid == event.user.uid) {
                    mUsersRecyclerAdapter.removeData(i);
                    return;
                }
            }
        }
    }

    /**
     * Following a listed user drops that row by uid; if the list is now empty, the empty message
     * is shown, without resetting the picture as cancelBlack does.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (getActivity() != null) {
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for (int i = 0; i < users.size(); i++) {
                UserBean bean = users.get(i);
                if(bean.uid == event.user.uid) {
                    mUsersRecyclerAdapter.removeData(i);
                    break;
                }
            }
            if(mUsersRecyclerAdapter.isDataEmpty()) {
                mLoadingView.setNoDataVisible("没有萌友被加入黑名单哦~");
            }
        }
    }

    /**
     * Same handling as the follow event, for special-follow events.
     */
    public void onEventMainThread(SpecialAttentionEvent event) {
        if (getActivity() != null) {
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for (int i = 0; i < users.size(); i++) {
                UserBean bean = users.get(i);
                if(bean.uid == event.user.uid) {
                    mUsersRecyclerAdapter.removeData(i);
                    break;
                }
            }
            if(mUsersRecyclerAdapter.isDataEmpty()) {
                mLoadingView.setNoDataVisible("没有萌友被加入黑名单哦~");
            }
        }
    }

    private class UsersRecyclerAdapter extends CommonRcvAdapter<UserBean> {

        protected UsersRecyclerAdapter(List<UserBean> data) {
            super(data);
        }

        @Override
        public boolean hasFootView() {
            // The load-more footer appears only while more pages remain and at least one row
            // exists, so an empty list shows no footer.
            return mBlackUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public AdapterItem<UserBean> onCreateItem(int itemViewType) {
            return new BlackUserListItem() {
                @Override
                public void onClickItem(UserBean model, int position) {
                    // A tap opens the user's space with both uid and the row's bean.
                    UserSpaceActivity.launch(getActivity(), model.uid, model);
                }

                @Override
                public void onLongClickItem(final UserBean model, final int position) {
                    new MaterialDialog.Builder(getActivity()).items(new String[]{"移除"}).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The dialog has one entry, so index 0 is the only choice; the
                            // position passed is the one the row had when pressed.
                            if (which == 0)
                                cancelBlack(position, model);
                        }
                    }).show();
                }
            };
        }
    }

}
