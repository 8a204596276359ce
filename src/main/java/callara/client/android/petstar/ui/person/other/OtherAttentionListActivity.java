/*
 * Shows the users that another account follows, in a sticky-header list split into common follows
 * and the rest. launch sends the viewer's own uid to UsersListActivity instead. For other uids,
 * onCreate wires a PageDataLoader whose first-page and next-page callbacks each cancel the tracked
 * UserController request before starting a new one. Every result goes through one delegate
 * listener, which stores counts in fields, turns load-more on or off, and replaces or appends
 * adapter data. The adapter reads those fields and the loader's load-more flag to choose the
 * footer, count row, header groups and the "more common" link. The event bus is registered in
 * onPostCreate and unregistered in onRelease.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.AttentionSystemUserItem;
import callara.client.android.petstar.ui.adapteritem.AttentionUserItem;
import callara.client.android.petstar.ui.adapteritem.AttentionUserStickyItem;
import callara.client.android.petstar.ui.adapteritem.CountItem;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.UsersListActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonStickyHeaderAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickylistheaders.StickyListHeadersListView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class OtherAttentionListActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private long mUid;
    private PageDataLoader<GetUserAttentionsBean> mAttentionUsersPageDataLoader;
    private StickyListHeadersListView mRecyclerView;
    private UsersRecyclerAdapter mUsersRecyclerAdapter;
    private Controller mLastUserAttentionController;
    /**
     * Server-reported total of followed users, shown in the count row and used as the upper bound
     * in the load-more check.
     */
    private int mCount;
    /**
     * Number of common follows reported with each page; it marks which row shows the "more common"
     * link and which header group a null model belongs to.
     */
    private int mCommonCount;
    /**
     * Total common follows, set only from network results; the "more common" link needs it to
     * exceed 10.
     */
    private int mCommonTotalCount;

    /**
     * The logged-in user's own uid opens UsersListActivity with mode 0 instead, so this screen
     * only lists other users; onCreate repeats the check for intents built elsewhere.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            Account account = AccountManager.getInstance().getLoginAccount();
            if (uid == account.getUid()) {
                UsersListActivity.launch(activity, uid, 0);
            } else {
                activity.startActivity(new Intent(activity, OtherAttentionListActivity.class).putExtra("uid", uid));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getIntent().getLongExtra("uid", -1);
        // A missing extra reads as -1, so an intent without a positive uid, or one carrying the
        // viewer's own uid, closes the screen before any view is set up.
        if (mUid <= 0 || mUid == getLoginAccount().getUid()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_other_attention_user_list);
        initTitleBar();

        LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (StickyListHeadersListView) findViewById(R.id.users_recycler_view);
        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes false so the cache is skipped and the data comes from
                // the server.
                loadFirstPageData(false);
            }
        });
        // No LoadMoreView is passed; the adapter supplies a LoadMoreFootItem as its footer while
        // load-more is enabled.
        initAttentionUsersPageDataLoader(pullToRefreshView, null, loadingView);
        // Two view types, matching the values 0 and 1 that getItemType returns.
        mUsersRecyclerAdapter = new UsersRecyclerAdapter(null, 2);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
    }

    private void initAttentionUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        // The last constructor argument is picked once, from whether Wi-Fi is connected at
        // creation, so a later network change does not alter it.
        mAttentionUsersPageDataLoader = new PageDataLoader<GetUserAttentionsBean>(mRecyclerView, false, 40,
                NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetUserAttentionsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling first keeps only the newest request in mLastUserAttentionController,
                // which onRelease cancels in turn.
                if (mLastUserAttentionController != null) {
                    mLastUserAttentionController.cancelController();
                    mLastUserAttentionController = null;
                }
                // The first page passes the caller's cache choice through; next pages always pass
                // false for it, and the second boolean also differs between the two calls.
                mLastUserAttentionController = UserController.getInstance().getUserAttentions(getLoginAccount(), needCache, true, true,
                        mUid, pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserAttentionsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastUserAttentionController != null) {
                    mLastUserAttentionController.cancelController();
                    mLastUserAttentionController = null;
                }
                mLastUserAttentionController = UserController.getInstance().getUserAttentions(getLoginAccount(), false, false,
                        true, mUid, pageNextNo, pageNum, pageSize, listener);
            }
        };
        mAttentionUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAttentionUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mAttentionUsersPageDataLoader.setLoadingView(loadingView);
        mAttentionUsersPageDataLoader.setDelegateLoadListener(getGetUserAttentionsListener());
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Paired with the unregister in onRelease; UserNoteEvent handling depends on this
        // registration.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loading only when the adapter is empty means returning to a screen that already shows
        // rows does not reload; this first load allows cached data.
        if (mUsersRecyclerAdapter.isDataEmpty()) {
            loadFirstPageData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Cancels any request still in flight so it is not left running after release.
        if (mLastUserAttentionController != null) {
            mLastUserAttentionController.cancelController();
            mLastUserAttentionController = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish in onCreate, which returns before the adapter is
        // created.
        if (mUsersRecyclerAdapter != null) {
            mUsersRecyclerAdapter.release();
        }
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mAttentionUsersPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("关注");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AddFriendActivity.launch(getActivity());
            }
        });
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private Listener<GetUserAttentionsBean> getGetUserAttentionsListener() {
        return new Listener<GetUserAttentionsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserAttentionsBean result, Object... otherResults) {
                if (result != null) {
                    mCount = result.count;
                    mCommonCount = result.commonAttentionCount;
                    if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(result.attentions);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(result.attentions);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetUserAttentionsBean result, Object... otherResults) {
                // Results that arrive after the activity is gone are dropped.
                if (getActivity() != null) {
                    if (result != null) {
                        mCount = result.count;
                        mCommonCount = result.commonAttentionCount;
                        mCommonTotalCount = result.commonAttentionTotalCount;
                        // The adapter count is read before the new rows are added below, so the
                        // sum is the row total after this page. For example, with count 100: the
                        // first page of 40 gives 0+40<100 and stays enabled; a second page of 40
                        // gives 40+40=80<100; a third page of 20 gives 80+20=100, which is not
                        // below 100, so load-more turns off. An empty or null page also turns it
                        // off.
                        if (result.attentions != null && !result.attentions.isEmpty()
                                && ((mAttentionUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + result.attentions.size()) < result.count) {
                            mAttentionUsersPageDataLoader.setLoadMoreEnabled(true);
                        } else {
                            mAttentionUsersPageDataLoader.setLoadMoreEnabled(false);
                        }
                        // A first-page load replaces all rows; a next-page load appends through
                        // addNoRepeatDatas.
                        if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                            mUsersRecyclerAdapter.setData(result.attentions);
                        } else {
                            mUsersRecyclerAdapter.addNoRepeatDatas(result.attentions);
                        }
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                // The empty message is shown only when loading ends with no rows at all.
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mAttentionUsersPageDataLoader.setNoDataVisible("TA还没有关注的萌友哦~");
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing on screen the loader shows its failure state; otherwise the rows
                // stay and the error only appears as a toast.
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mAttentionUsersPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * The loop does not stop at the first match, so every row with the event's uid gets the new
     * nickname and note, and updateItem redraws that row.
     */
    public void onEventMainThread(UserNoteEvent event) {
        List<AttentionUserBean> users = mUsersRecyclerAdapter.getData();

        for (int i = 0; i < users.size(); i++) {
            AttentionUserBean au = users.get(i);
            if (au.user.uid == event.user.uid) {
                au.user.nickName = event.user.nickName;
                au.user.note = event.user.note;
                mUsersRecyclerAdapter.updateItem(i);
            }
        }
    }

    /**
     * Row types, header groups, footer and count row all depend on the activity's count fields and
     * on the loader's load-more flag.
     */
    private class UsersRecyclerAdapter extends CommonStickyHeaderAdapter<AttentionUserBean> {

        protected UsersRecyclerAdapter(List<AttentionUserBean> data, int viewTypeCount) {
            super(data, viewTypeCount);
        }

        /**
         * 是否含有底部View
         */
        @Override
        public boolean hasFootView() {
            // The footer shows exactly while load-more is enabled, and hasCountView needs it
            // disabled, so the footer and the count row never appear together.
            return mAttentionUsersPageDataLoader.isLoadMoreEnabled();
        }

        /**
         * 底部View初始化
         */
        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(OtherAttentionListActivity.this.getContext());
        }

        /**
         * 是否含有统计View
         */
        @Override
        public boolean hasCountView() {
            // The count row also needs at least one row, so an empty list shows neither the footer
            // nor the count row.
            return !mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
        }

        /**
         * 统计View初始化
         */
        @Override
        public AdapterCountItem onCreateCountItem() {
            return new CountItem() {
                @Override
                public void onUpdateViews() {
                    // Shows the server total mCount, not the number of rows loaded so far.
                    count.setText(String.valueOf(mCount) + "位关注萌友");
                }
            };
        }

        /**
         * 初始化Item
         *
         * @param itemViewType 0 为特殊用户，1 为普通用户
         */
        @Override
        public AdapterItem<AttentionUserBean> onCreateItem(int itemViewType) {
            // Type 0 rows are special users; tapping either the icon or the row opens
            // UserSpaceActivity. getItemType only returns 0 or 1, so the null branch is not
            // reached through it.
            if (itemViewType == 0) {
                return new AttentionSystemUserItem() {

                    @Override
                    public void onClickIcon(AttentionUserBean model, int position) {
                        UserSpaceActivity.launch(getActivity(), model.user.uid, model.user);
                    }

                    @Override
                    public void onClickItem(AttentionUserBean model, int position) {
                        UserSpaceActivity.launch(getActivity(), model.user.uid, model.user);
                    }

                };
            } else if (itemViewType == 1) {
                return new AttentionUserItem() {
                    @Override
                    public boolean isShowClickMoreCommon(int position) {
                        // The link appears on one row only. For example, with mCommonTotalCount 15
                        // and mCommonCount 10 it shows at position 9; with a total of 10 or less
                        // it never shows.
                        return mCommonTotalCount > 10 && position == mCommonCount - 1;
                    }

                    @Override
                    public void onClickMoreCommon() {
                        // Opens UsersListActivity for the viewed uid in mode 3.
                        UsersListActivity.launch(getActivity(), mUid, 3);
                    }

                    @Override
                    public void onClickItem(AttentionUserBean model, int position) {
                        UserSpaceActivity.launch(getActivity(), model.user.uid, model.user);
                    }

                    @Override
                    public void onClickPet(AttentionUserBean model, PetBean pet, int position) {
                        // A pet click that reports position 3 opens the owner's full pet list; any
                        // other position opens that single pet's space.
                        if (position == 3) {
                            OtherPetListActivity.launch(getActivity(), model.user.uid, model.user.nickName);
                        } else {
                            PetSpaceActivity.launch(getActivity(), pet.id, model.user.uid, model.user, true);
                        }
                    }
                };
            } else {
                return null;
            }
        }

        /**
         * Item的布局类型
         */
        @Override
        public int getItemType(int position, AttentionUserBean attentionUserBean) {
            // A null bean falls through to type 1, the ordinary row.
            if (attentionUserBean != null && UserController.getInstance().isSpecialUser(attentionUserBean.user.uid)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public AdapterItem<AttentionUserBean> onCreateStickyHeaderItem() {
            return new AttentionUserStickyItem();
        }

        @Override
        public long getHeaderItemId(AttentionUserBean model) {
            // Common entries get header id 0 and all others 1. For a null model the id comes from
            // the counts: 12 rows with mCommonCount 10 gives 1, while 10 rows with mCommonCount 10
            // gives 0.
            long headerItemId = 0;
            if (model != null) {
                if (!model.isCommon) {
                    headerItemId = 1;
                }
            } else {
                if (getDataCount() > mCommonCount) {
                    headerItemId = 1;
                }
            }
            return headerItemId;
        }

    }
}
