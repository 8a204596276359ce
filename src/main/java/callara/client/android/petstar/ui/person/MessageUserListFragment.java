/*
 * Shows one of three lists of the logged-in user's contacts (fans, followed users or mutual
 * friends), chosen by the "type" argument, in a pull-to-refresh RecyclerView. onViewCreated builds
 * a PageDataLoader only for that type. Its load callbacks request pages through UserController and
 * keep the pending request in mLastController. The loader's delegate listener turns each response
 * into UserBeans, fills the shared adapter, and sets mCount and the load-more flag that decides
 * between a footer and a count row. Event-bus handlers then patch rows and mCount in place when
 * follow, special-follow, block or note events arrive.
 */
package callara.client.android.petstar.ui.person;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.FansUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnSpecialAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.CountItem;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.MessageContactUserItem;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class MessageUserListFragment extends PetstarFragment {
    /**
     * Stored under the "type" argument and copied into mType; every branch in this class compares
     * against these three values, so any other value builds no loader and shows no footer or count
     * row.
     */
    private static final int TYPE_FANS = 1;
    private static final int TYPE_ATTENTIONS = 2;
    private static final int TYPE_FRIENDS = 3;

    /**
     * One slot shared by all three loaders' request methods: each new request cancels the one held
     * here first, so at most one page request per fragment is pending, and onRelease cancels
     * whatever is left.
     */
    private Controller mLastController;
    private RecyclerView mRecyclerView;

    /**
     * Only the loader matching mType is ever constructed; the other two stay null and are only
     * reached through branches keyed on that same mType.
     */
    private PageDataLoader<GetUserFansesBean> mFansUsersPageDataLoader;
    private PageDataLoader<GetUserAttentionsBean> mAttentionUsersPageDataLoader;
    private PageDataLoader<GetUserFriendsBean> mFriendUsersPageDataLoader;
    private CommonRcvAdapter<UserBean> mUsersRecyclerAdapter;

    /**
     * Total count taken from the last response's count field, then moved by one in the event
     * handlers as rows are added or removed; the count row shows this value, not the adapter's
     * size.
     */
    private int mCount;
    private int mType;
    /**
     * Set by initData so that a later onCheckData on an empty list reloads even when autoInitData
     * was false.
     */
    private boolean isInitData = false;

    /**
     * Row layout is a fixed head, the user rows, then either a load-more footer or a count row;
     * the two are mutually exclusive because one needs the loader's load-more flag on and the
     * other needs it off, and both need at least one row.
     */
    private class UsersRecyclerAdapter extends CommonRcvAdapter<UserBean> {


        protected UsersRecyclerAdapter(List<UserBean> data) {
            super(data);
        }

        /**
         * The head is shown even when the list is empty, so the add-friend entry is always
         * reachable.
         */
        @Override
        public boolean hasHeadView() {
            return true;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem() {
                @Override
                public int getLayoutResId() {
                    return R.layout.choice_attention_user_list_head;
                }

                // Only the friend_layout view is wired; tapping it opens AddFriendActivity from
                // the hosting activity.
                @Override
                public void onBindViews(View root) {
                    root.findViewById(R.id.friend_layout).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClickNotFast(View v) {
                                    AddFriendActivity.launch(getActivity());
                                }

                            });
                }

                // The head carries no data, so there is nothing to set or refresh here or in
                // onUpdateViews.
                @Override
                public void onSetViews() {

                }

                @Override
                public void onUpdateViews() {

                }
            };
        }

        /**
         * Example: loader has load-more on and 20 rows gives a footer; the same 20 rows with
         * load-more off gives a count row instead; 0 rows gives neither.
         */
        @Override
        public boolean hasFootView() {
            if (mType == TYPE_ATTENTIONS) {
                return mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FANS) {
                return mFansUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FRIENDS) {
                return mFriendUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else {
                return false;
            }
        }

        /**
         * Created only when hasFootView returns true.
         */
        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        /**
         * Shown once paging is finished, in the footer's place, so the list ends with the total
         * instead of a loading row.
         */
        @Override
        public boolean hasCountView() {
            if (mType == TYPE_ATTENTIONS) {
                return !mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FANS) {
                return !mFansUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FRIENDS) {
                return !mFriendUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else {
                return false;
            }
        }

        /**
         * The label is built from mCount with a suffix picked by mType; for an unknown type the
         * text is left as the CountItem sets it.
         */
        @Override
        public AdapterCountItem onCreateCountItem() {
            return new CountItem() {
                @Override
                public void onUpdateViews() {
                    if (mType == TYPE_ATTENTIONS) {
                        count.setText(String.valueOf(mCount) + "位关注萌友");
                    } else if (mType == TYPE_FRIENDS) {
                        count.setText(String.valueOf(mCount) + "位互相关注好友");
                    } else if (mType == TYPE_FANS) {
                        count.setText(String.valueOf(mCount) + "位粉丝");
                    }
                }
            };
        }

        /**
         * All rows use one item type; the constructor flag is true for the attentions and friends
         * lists and false for the fans list.
         */
        @Override
        public AdapterItem<UserBean> onCreateItem(int itemViewType) {
            return new MessageContactUserItem(mType != TYPE_FANS){

                // Tapping the avatar opens the user's space with both the uid and the bean;
                // tapping elsewhere on the row opens a message screen for that user.
                @Override
                public void onClickIcon(UserBean model, int pos) {
                    UserSpaceActivity.launch(getActivity(), model.uid, model);
                }
                @Override
                public void onClickItem(UserBean model, int pos) {
                    UserMessageActivity.launch(getActivity(), model);
                }
            };
        }

    }

    /**
     * Each factory stores the list type and autoInitData in the arguments, which onViewCreated and
     * onCheckData read back; the no-argument forms pass true, so loading starts without the host
     * calling initData.
     */
    public static MessageUserListFragment newAttentionsInstance(){
        return newAttentionsInstance(true);
    }
    /**
     * With autoInitData false the list stays empty until the host calls initData.
     */
    public static MessageUserListFragment newAttentionsInstance(boolean autoInitData) {
        MessageUserListFragment fragment = new MessageUserListFragment();
        Bundle args = new Bundle();
        args.putInt("type", TYPE_ATTENTIONS);
        args.putBoolean("autoInitData", autoInitData);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageUserListFragment newFriendsInstance() {
        return newFriendsInstance(true);
    }

    public static MessageUserListFragment newFriendsInstance(boolean autoInitData) {
        MessageUserListFragment fragment = new MessageUserListFragment();
        Bundle args = new Bundle();
        args.putInt("type", TYPE_FRIENDS);
        args.putBoolean("autoInitData", autoInitData);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageUserListFragment newFansInstance() {
        return newFansInstance(true);
    }

    public static MessageUserListFragment newFansInstance(boolean autoInitData) {
        MessageUserListFragment fragment = new MessageUserListFragment();
        Bundle args = new Bundle();
        args.putInt("type", TYPE_FANS);
        args.putBoolean("autoInitData", autoInitData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_friends, null);
    }

    /**
     * Order matters: mType and mRecyclerView must be set before the loader is built, because the
     * loader constructor receives the RecyclerView, and the loader must exist before the adapter
     * is attached, because the adapter's foot and count checks query it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mType = getArguments().getInt("type");
        PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh_myfriend);
        // A pull reloads the first page with caching off, while initData passes true.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadFirstPageData(false);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.listview_myfriend);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xffcccccc));
        // With no item animator, the updateItem, removeData and insertData calls in the event
        // handlers show their changes at once, with no animation.
        mRecyclerView.setItemAnimator(null);

        if (mType == TYPE_ATTENTIONS) {
            initAttentionUsersPageDataLoader(pullToRefreshView);
        } else if (mType == TYPE_FANS) {
            initFansUsersPageDataLoader(pullToRefreshView);
        } else if (mType == TYPE_FRIENDS) {
            initFriendUsersPageDataLoader(pullToRefreshView);
        }

        // The adapter starts with no data; rows arrive later from the loader's listener.
        mUsersRecyclerAdapter = new UsersRecyclerAdapter(null);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
    }

    /**
     * Registering here is what lets the onEventMainThread methods below receive events; onRelease
     * unregisters.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * Loads only while the adapter is empty, so coming back to a filled list does not refetch; the
     * load needs either the autoInitData argument or an earlier initData call.
     */
    @Override
    protected void onCheckData(){
        super.onCheckData();
        if((getArguments().getBoolean("autoInitData") || isInitData) && mUsersRecyclerAdapter.isDataEmpty()){
            initData();
        }
    }

    /**
     * Cancelling the pending request here keeps its listener from touching the adapter after
     * release.
     */
    @Override
    protected void onRelease(){
        super.onRelease();
        if(mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }
    /**
     * mUsersRecyclerAdapter is null if the view was never created, hence the check before release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUsersRecyclerAdapter != null) {
            mUsersRecyclerAdapter.release();
        }
    }

    private void initFansUsersPageDataLoader(PullToRefreshView pullToRefreshView) {
        // Constructed with the RecyclerView, false and 40; the last argument is 5 on Wi-Fi and 2
        // otherwise, decided once when the loader is built.
        mFansUsersPageDataLoader = new PageDataLoader<GetUserFansesBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            // Cancels any request still pending, then asks for the logged-in account's own fans
            // from the given page position, passing needCache through; the returned controller is
            // kept so it can be cancelled later.
            @Override
            public void loadFirstPageData(Listener<GetUserFansesBean> listener, boolean needCache,
                    long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(),
                        needCache, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize,
                        listener);
            }

            // Later pages never use the cache, whatever the first page did.
            @Override
            public void loadNextPageData(Listener<GetUserFansesBean> listener, long pageNextNo, int pageNum,
                    int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(),
                        false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }
        };

        // Results from the requests above reach the fans listener through this delegate; the pull
        // view is handed to the loader too.
        mFansUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFansUsersPageDataLoader.setDelegateLoadListener(getGetUserFansesListener());


    }

    private void initFriendUsersPageDataLoader(PullToRefreshView pullToRefreshView) {
        // Same setup as the fans loader, but requests the account's mutual friends.
        mFriendUsersPageDataLoader = new PageDataLoader<GetUserFriendsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            // Cancels the pending request before starting a new one, so a fast pull-to-refresh
            // cannot let an older friends page land after a newer one.
            @Override
            public void loadFirstPageData(Listener<GetUserFriendsBean> listener, boolean needCache,
                    long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(),
                        needCache, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize,
                        listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserFriendsBean> listener, long pageNextNo, int pageNum,
                    int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(),
                        false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }
        };

        // Friend results are routed to the friends listener, which also shows the no-data message.
        mFriendUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFriendUsersPageDataLoader.setDelegateLoadListener(getGetUserFriendsListener());
    }

    private void initAttentionUsersPageDataLoader(PullToRefreshView pullToRefreshView) {
        // Same setup as the other two loaders, for followed users.
        mAttentionUsersPageDataLoader = new PageDataLoader<GetUserAttentionsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            // The two literal false flags are passed identically on first and later pages; only
            // needCache differs between them.
            @Override
            public void loadFirstPageData(Listener<GetUserAttentionsBean> listener, boolean needCache,
                    long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(),
                        needCache, false, false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize,
                        listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserAttentionsBean> listener, long pageNextNo, int pageNum,
                    int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(),
                        false, false, false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize,
                        listener);
            }
        };

        mAttentionUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAttentionUsersPageDataLoader.setDelegateLoadListener(getGetUserAttentionsListener());
    }

    /**
     * Public entry for hosts that created the fragment with autoInitData false. Example: the first
     * call sets isInitData and loads the first page with cache; once rows exist, a second call
     * does nothing; if the list is still empty it loads again.
     */
    public void initData(){
        if(!isInitData || mUsersRecyclerAdapter.isDataEmpty()){
            isInitData = true;
            loadFirstPageData(true);
        }
    }

    /**
     * Sends the request to the loader built for mType; for an unknown type nothing is loaded.
     */
    private void loadFirstPageData(boolean isNeedCache) {
        if (mType == TYPE_ATTENTIONS) {
            mAttentionUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if (mType == TYPE_FANS) {
            mFansUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if (mType == TYPE_FRIENDS) {
            mFriendUsersPageDataLoader.loadFirstPageData(isNeedCache);
        }
    }

    /**
     * The cached result and the network result are handled the same way: map to UserBeans, then
     * replace rows on the first page or append them on later pages. Only onNext recomputes the
     * load-more flag.
     */
    private Listener<GetUserFriendsBean> getGetUserFriendsListener() {
        return new Listener<GetUserFriendsBean>(){

            @Override
            public void onCacheComplete(Controller controller, GetUserFriendsBean result, Object... resultParams) {
                // A detached fragment has no activity, so late results are dropped instead of
                // touching the UI.
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    // A null or empty friends list yields an empty page, which on a first load
                    // clears the adapter through setData.
                    if (result.friends != null && !result.friends.isEmpty()) {
                        for(AttentionUserBean userBean : result.friends) {
                            userBeans.add(userBean.user);
                        }
                    }

                    // The first page replaces the rows, so stale rows from before a refresh go
                    // away; later pages are added without repeats.
                    if (mFriendUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetUserFriendsBean result, Object... resultParams) {
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    if (result.friends != null && !result.friends.isEmpty()) {
                        for(AttentionUserBean userBean : result.friends) {
                            userBeans.add(userBean.user);
                        }
                    }

                    // Rows already loaded (counted as 0 on the first page, since setData will
                    // replace them) plus this page must stay below the server total for more pages
                    // to exist. This runs before the adapter is updated, so getDataCount excludes
                    // the current page. Example: total 45 and pages of 20: 0+20<45 on, 20+20<45
                    // on, then 40+5=45 off. An empty page always turns paging off.
                    if (result.friends != null && !result.friends.isEmpty() && ((mFriendUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count)) {
                        mFriendUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mFriendUsersPageDataLoader.setLoadMoreEnabled(false);
                    }

                    if (mFriendUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            // After the base handling, an empty adapter gets the loader's no-data message.
            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mFriendUsersPageDataLoader.setNoDataVisible("没有数据哦");
                }
            }

            // Errors only show a toast with the error detail; rows already shown are kept.
            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Same flow as the friends listener, but reads the fans field of FansUserBean entries and has
     * no no-data message on completion.
     */
    private Listener<GetUserFansesBean> getGetUserFansesListener() {
        return new Listener<GetUserFansesBean>() {

            @Override
            public void onCacheComplete(Controller controller, GetUserFansesBean result, Object... resultParams) {
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    if(result.fans != null && !result.fans.isEmpty()){
                        for(FansUserBean userBean : result.fans){
                            userBeans.add(userBean.user);
                        }
                    }

                    if (mFansUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetUserFansesBean result, Object... resultParams) {
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    if(result.fans != null && !result.fans.isEmpty()){
                        for(FansUserBean userBean : result.fans){
                            userBeans.add(userBean.user);
                        }
                    }

                    // Same load-more rule as for friends: loaded rows plus this page below the
                    // server total keeps paging on.
                    if (result.fans != null && !result.fans.isEmpty() && ((mFansUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count)) {
                        mFansUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mFansUsersPageDataLoader.setLoadMoreEnabled(false);
                    }

                    if (mFansUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Same flow again, over the attentions field; each entry's user is taken and the wrapper is
     * discarded.
     */
    private Listener<GetUserAttentionsBean> getGetUserAttentionsListener() {
        return new Listener<GetUserAttentionsBean>() {

            @Override
            public void onCacheComplete(Controller controller, GetUserAttentionsBean result, Object... resultParams) {
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    if(result.attentions != null && !result.attentions.isEmpty()){
                        for(AttentionUserBean userBean : result.attentions){
                            userBeans.add(userBean.user);
                        }
                    }

                    if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetUserAttentionsBean result, Object... resultParams) {
                if (getActivity() == null) {
                    return;
                }

                if (result != null) {
                    mCount = result.count;

                    List<UserBean> userBeans = new ArrayList<UserBean> ();
                    if(result.attentions != null && !result.attentions.isEmpty()){
                        for(AttentionUserBean userBean : result.attentions){
                            userBeans.add(userBean.user);
                        }
                    }

                    // Example: total 30 and a first page of 30 gives 0+30, which is not below 30,
                    // so paging turns off and the count row appears.
                    if (result.attentions != null && !result.attentions.isEmpty() && ((mAttentionUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count)) {
                        mAttentionUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mAttentionUsersPageDataLoader.setLoadMoreEnabled(false);
                    }

                    if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Copies the new nickname and note onto the first row with the same uid and redraws that row.
     * This runs for every list type, and a user not in the list is ignored.
     */
    public void onEventMainThread(UserNoteEvent event) {
        List<UserBean> users = mUsersRecyclerAdapter.getData();
        for(int i=0; i<users.size(); i++){
            UserBean user = users.get(i);
            if(user.uid == event.user.uid){
                user.nickName = event.user.nickName;
                user.note = event.user.note;
                mUsersRecyclerAdapter.updateItem(i);
                break;
            }
        }
    }

    /**
     * A follow adds or refreshes the row only in the list it belongs to: in friends only if the
     * user is now a friend, in attentions if they are followed or a friend. An existing row is
     * replaced by the event's bean; a new one is appended and counted. In the fans list the
     * matching row only gets its followed flag set, and no row is added.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (getActivity() == null) {
            return;
        }
        if((event.user.isFriend() && mType == TYPE_FRIENDS) || (event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS)){
            if(mUsersRecyclerAdapter.contains(event.user)){
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0; i<users.size(); i++){
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid){
                        mUsersRecyclerAdapter.updateData(i, event.user);
                        break;
                    }
                }
            } else {
                mCount++;
                mUsersRecyclerAdapter.addData(event.user);
            }
        }
        if(mType == TYPE_FANS){
            //设置关注状态
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0; i<users.size(); i++){
                UserBean user = users.get(i);
                if(user.uid == event.user.uid){
                    user.setAttention(true);
                    mUsersRecyclerAdapter.updateItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Unfollowing drops the user's row from the attentions or friends list and lowers the count;
     * if no row matches, nothing changes. In the fans list, and only when the user is still a fan,
     * an existing row loses its followed flag, while a fan not yet shown is inserted at the top
     * and counted.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }
        if(mType == TYPE_ATTENTIONS || mType == TYPE_FRIENDS){
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0; i<users.size(); i++){
                UserBean user = users.get(i);
                if(user.uid == event.user.uid){
                    mCount--;
                    mUsersRecyclerAdapter.removeData(i);
                    break;
                }
            }
        }
        if(mType == TYPE_FANS && event.user.isFans()){
            if(mUsersRecyclerAdapter.contains(event.user)){
                //移除关注状态
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0; i<users.size(); i++){
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid){
                        user.setAttention(false);
                        mUsersRecyclerAdapter.updateItem(i);
                        break;
                    }
                }
            } else if(event.user.isFans()){
                mCount++;
                mUsersRecyclerAdapter.insertData(0, event.user);
            }
        }
    }

    /**
     * A special follow moves the user to the top of the attentions or friends list: an existing
     * row keeps its bean, is flagged special, and is removed and reinserted at index 0; a missing
     * user is inserted at the top and counted. In the fans list the row is flagged special and
     * followed in place.
     */
    public void onEventMainThread(SpecialAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }
        if((event.user.isFriend() && mType == TYPE_FRIENDS) || (event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS)){
            if(mUsersRecyclerAdapter.contains(event.user)){
                //该位置提已上去
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0; i<users.size(); i++){
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid){
                        user.setSpecial(true);
                        mUsersRecyclerAdapter.removeData(i);
                        mUsersRecyclerAdapter.insertData(0, user);
                        break;
                    }
                }
            } else {
                mCount++;
                mUsersRecyclerAdapter.insertData(0, event.user);
            }
        }
        if(mType == TYPE_FANS){
            //设置特别关注状态
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0; i<users.size(); i++){
                UserBean user = users.get(i);
                if(user.uid == event.user.uid){
                    user.setSpecial(true);
                    user.setAttention(true);
                    mUsersRecyclerAdapter.updateItem(i);
                    break;
                }
            }
        }
    }

    /**
     * The reverse of the special follow: in the attentions or friends list the row is unflagged
     * and moved to the end; users not in the list are not added, and the count never changes. In
     * the fans list the special flag is cleared in place and the followed flag is left as it was.
     */
    public void onEventMainThread(UnSpecialAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }
        if((event.user.isFriend() && mType == TYPE_FRIENDS) || (event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS)){
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0; i<users.size(); i++){
                UserBean user = users.get(i);
                if(user.uid == event.user.uid){
                    user.setSpecial(false);
                    mUsersRecyclerAdapter.removeData(i);
                    mUsersRecyclerAdapter.addData(user);
                    break;
                }
            }
        }
        if(mType == TYPE_FANS){
            //设置特别关注状态
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0; i<users.size(); i++){
                UserBean user = users.get(i);
                if(user.uid == event.user.uid){
                    user.setSpecial(false);
                    mUsersRecyclerAdapter.updateItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Blocking removes the user's row from whichever list is shown and lowers the count; if the
     * user is not listed, nothing changes.
     */
    public void onEventMainThread(BlackEvent event) {
        if (getActivity() == null) {
            return;
        }
        List<UserBean> users = mUsersRecyclerAdapter.getData();
        for(int i=0; i<users.size(); i++){
            UserBean user = users.get(i);
            if(user.uid == event.user.uid){
                mCount--;
                mUsersRecyclerAdapter.removeData(i);
                break;
            }
        }
    }
}
