/*
 * Shows one paged, pull-to-refresh list of users in one of five modes chosen when the fragment is
 * created: users who liked a share, a user's fans, the users they follow, mutual-follow friends,
 * or follows in common. onViewCreated reads the mode from the arguments and builds the matching
 * PageDataLoader. That loader's request callbacks run through the shared mLastController, so each
 * new request cancels the one before it. Its delegate listener turns each response into UserBean
 * rows in the single UsersRecyclerAdapter, which uses the mode and the loader's load-more flag to
 * show either a load-more footer or a total-count row. While the fragment is registered on the
 * common event bus, the onEventMainThread handlers patch the loaded rows and mCount when follow,
 * special-follow, block or note events are posted, but only when the list belongs to the logged-in
 * account.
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
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnSpecialAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetShareLikesBean;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.CountItem;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.SystemUserItem;
import callara.client.android.petstar.ui.adapteritem.UserItem;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.other.OtherPetListActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class UsersListFragment extends PetstarFragment {

    /**
     * Mode codes stored under the "type" argument. mType holds one of them, and nearly every
     * branch in this class switches on it.
     */
    private static final int TYPE_LIKE_SHARE_USERS = 0;
    private static final int TYPE_FANS = 1;
    private static final int TYPE_ATTENTIONS = 2;
    private static final int TYPE_FRIENDS = 3;
    private static final int TYPE_COMMON_ATTENTIONS = 4;

    private LayoutInflater mLayoutInflater;

    /**
     * Only the loader for the current mode is built in onViewCreated, so the other loader fields
     * stay null and must only be reached through an mType check. TYPE_ATTENTIONS and
     * TYPE_COMMON_ATTENTIONS both use mAttentionUsersPageDataLoader.
     */
    private PageDataLoader<GetUserFansesBean> mFansUsersPageDataLoader;
    private PageDataLoader<GetUserAttentionsBean> mAttentionUsersPageDataLoader;
    private PageDataLoader<GetUserFriendsBean> mFriendUsersPageDataLoader;
    private PageDataLoader<GetShareLikesBean> mLikeUsersPageDataLoader;

    /**
     * The one adapter shared by every mode. Listeners replace or append its data, and event
     * handlers insert, update or remove single rows.
     */
    private CommonRcvAdapter<UserBean> mUsersRecyclerAdapter;
    private RecyclerView mRecyclerView;

    private int mType;
    /**
     * Handle of the request most recently started by any loader callback. Every load cancels it
     * before starting a new request, and onRelease cancels it, so only the newest page request is
     * left running.
     */
    private Controller mLastController;
    /**
     * The total reported by the last server response, then moved up or down by one in the event
     * handlers as rows are inserted or removed. Only the count row text reads it.
     */
    private int mCount;
    /**
     * Owner of the list, compared with the logged-in uid to pick empty messages and to gate the
     * event handlers. The like-share factory stores no "uid", so here it reads as 0.
     */
    private long mUid;

    /**
     * Each factory writes the mode and its id into the argument Bundle. onViewCreated and the like
     * loader read that Bundle back, so the values survive the framework recreating the fragment.
     */
    public static UsersListFragment newLikeShareUsersInstance(long shareId) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", TYPE_LIKE_SHARE_USERS);
        arguments.putLong("shareId", shareId);
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The uid is the user whose fans are listed. Event handlers act only when it is the logged-in
     * account.
     */
    public static UsersListFragment newFansUsersInstance(long uid) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", TYPE_FANS);
        arguments.putLong("uid", uid);
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static UsersListFragment newAttentionUsersInstance(long uid) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", TYPE_ATTENTIONS);
        arguments.putLong("uid", uid);
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static UsersListFragment newFriendUsersInstance(long uid) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", TYPE_FRIENDS);
        arguments.putLong("uid", uid);
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The uid is the other user. The server call returns the follows that user shares with the
     * logged-in account.
     */
    public static UsersListFragment newCommonAttentionUsersInstance(long uid) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", TYPE_COMMON_ATTENTIONS);
        arguments.putLong("uid", uid);
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept in a field, but only this method uses it.
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_user_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both keys are read for every mode; the like-share mode has no "uid", so getLong yields
        // 0.
        mType = getArguments().getInt("type");
        mUid = getArguments().getLong("uid");

        LoadingView loadingView = view.findViewById(R.id.loadingView);

        PullToRefreshView pullToRefreshView = view.findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A manual pull always bypasses the cache, unlike the first automatic load in
                // initData.
                loadFirstPageData(false);
            }
        });

        mRecyclerView = view.findViewById(R.id.users_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xFFCCCCCC));
        // With no item animator, the insert, remove and update calls from the event handlers
        // redraw their rows at once.
        mRecyclerView.setItemAnimator(null);

        // Every mode passes null for the load-more view, so paging is shown only through the
        // adapter's LoadMoreFootItem.
        if(mType == TYPE_ATTENTIONS) {
            initAttentionUsersPageDataLoader(pullToRefreshView, null, loadingView);
        } else if(mType == TYPE_FANS) {
            initFansUsersPageDataLoader(pullToRefreshView, null, loadingView);
        } else if(mType == TYPE_FRIENDS) {
            initFriendUsersPageDataLoader(pullToRefreshView, null, loadingView);
        } else if(mType == TYPE_LIKE_SHARE_USERS) {
            initLikeUsersPageDataLoader(pullToRefreshView, null, loadingView);
        } else if(mType == TYPE_COMMON_ATTENTIONS) {
            initCommonAttentionUsersPageDataLoader(pullToRefreshView, null, loadingView);
        }
        // The adapter starts with no data. The first load fills it through the listener's setData.
        mUsersRecyclerAdapter = new UsersRecyclerAdapter(null);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if(mUsersRecyclerAdapter.isDataEmpty()) {
            initData();
        }
    }

    /**
     * The first automatic load allows cached data, so onCacheComplete may show rows before the
     * network reply reaches onNext.
     */
    public void initData() {
        loadFirstPageData(true);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if(mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mUsersRecyclerAdapter != null) {
            mUsersRecyclerAdapter.release();
        }
    }

    /**
     * Builds the fans loader. The loader calls back into loadFirstPageData or loadNextPageData
     * with its paging values, and each callback starts a UserController request whose results go
     * to the listener the loader passes in. The like-share loader passes 20 as its third
     * constructor value where this one passes 40, and the last value is 5 on Wi-Fi and 2
     * otherwise.
     */
    private void initFansUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        mFansUsersPageDataLoader = new PageDataLoader<GetUserFansesBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetUserFansesBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // The returned handle is kept so the next load or onRelease can cancel this
                // request.
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(), needCache, mUid, pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserFansesBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(), false, mUid, pageNextNo, pageNum, pageSize, listener);
            }
        };
        mFansUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFansUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mFansUsersPageDataLoader.setLoadingView(loadingView);
        // The delegate listener does the work of turning each response into rows and setting
        // load-more state.
        mFansUsersPageDataLoader.setDelegateLoadListener(getGetUserFansesListener());
    }

    /**
     * Same structure as the fans loader, but requests mutual-follow friends of mUid.
     */
    private void initFriendUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        mFriendUsersPageDataLoader = new PageDataLoader<GetUserFriendsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetUserFriendsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(), needCache, mUid, pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserFriendsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(), false, mUid, pageNextNo, pageNum, pageSize, listener);
            }
        };
        mFriendUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFriendUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mFriendUsersPageDataLoader.setLoadingView(loadingView);
        mFriendUsersPageDataLoader.setDelegateLoadListener(getGetUserFriendsListener());
    }

    /**
     * Requests the users mUid follows. Both calls pass false for the two extra flags that
     * getUserAttentions takes.
     */
    private void initAttentionUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        mAttentionUsersPageDataLoader = new PageDataLoader<GetUserAttentionsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetUserAttentionsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), needCache, false, false, mUid, pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserAttentionsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), false, false, false, mUid, pageNextNo, pageNum, pageSize, listener);
            }
        };
        mAttentionUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAttentionUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mAttentionUsersPageDataLoader.setLoadingView(loadingView);
        mAttentionUsersPageDataLoader.setDelegateLoadListener(getGetUserAttentionsListener());
    }

    /**
     * Requests follows that mUid and the logged-in account share. It is stored in
     * mAttentionUsersPageDataLoader and reuses the attentions listener, so the listener,
     * loadFirstPageData, hasFootView and hasCountView serve this mode through the same field.
     */
    private void initCommonAttentionUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        mAttentionUsersPageDataLoader = new PageDataLoader<GetUserAttentionsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetUserAttentionsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserCommonAttentions(getLoginAccount(), needCache, mUid, pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserAttentionsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserCommonAttentions(getLoginAccount(), false, mUid, pageNextNo, pageNum, pageSize, listener);
            }
        };
        mAttentionUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAttentionUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mAttentionUsersPageDataLoader.setLoadingView(loadingView);
        mAttentionUsersPageDataLoader.setDelegateLoadListener(getGetUserAttentionsListener());
    }

    private void initLikeUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadMoreView loadMoreView, LoadingView loadingView) {
        // Requests users who liked the share. It uses 20 where the other loaders use 40.
        mLikeUsersPageDataLoader = new PageDataLoader<GetShareLikesBean>(mRecyclerView, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

            @Override
            public void loadFirstPageData(Listener<GetShareLikesBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // The share id comes from the arguments on every call rather than from mUid.
                // getShareLikes takes no page number, so pageNum is not forwarded.
                final long shareId = getArguments().getLong("shareId");
                mLastController = ShareController.getInstance().getShareLikes(getLoginAccount(), needCache, shareId, pageNextNo, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetShareLikesBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                final long shareId = getArguments().getLong("shareId");
                mLastController = ShareController.getInstance().getShareLikes(getLoginAccount(), false, shareId, pageNextNo, pageSize, listener);
            }
        };
        mLikeUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mLikeUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mLikeUsersPageDataLoader.setLoadingView(loadingView);
        mLikeUsersPageDataLoader.setDelegateLoadListener(getGetShareLikesListener());
    }

    /**
     * Starts a first-page load on the loader for the current mode. An unknown mode does nothing.
     * isNeedCache is true for the initial load and false for pull-to-refresh.
     */
    private void loadFirstPageData(boolean isNeedCache) {
        if(mType == TYPE_ATTENTIONS) {
            mAttentionUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if(mType == TYPE_FANS) {
            mFansUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if(mType == TYPE_LIKE_SHARE_USERS) {
            mLikeUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if(mType == TYPE_FRIENDS) {
            mFriendUsersPageDataLoader.loadFirstPageData(isNeedCache);
        } else if(mType == TYPE_COMMON_ATTENTIONS) {
            mAttentionUsersPageDataLoader.loadFirstPageData(isNeedCache);
        }
    }

    /**
     * Builds the listener for the like-share loader. Cache results show rows early, onNext also
     * decides paging, onComplete shows the empty state, and onError reports failures. Every
     * callback returns early once the fragment has no activity, because the reply can arrive after
     * it is detached.
     */
    private Listener<GetShareLikesBean> getGetShareLikesListener() {
        return new Listener<GetShareLikesBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetShareLikesBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;

                    if (mLikeUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(result.likes);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(result.likes);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetShareLikesBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;

                    // Load-more stays on only while the rows shown after this page are fewer than
                    // the server total. The adapter count is read before the append below, so the
                    // order matters. Example with count 100: first page of 20 gives 0+20<100, so
                    // it is on; after 80 rows, a page of 20 gives 80+20=100, so it is off. An
                    // empty page always turns it off.
                    if (result.likes != null && !result.likes.isEmpty() && (mLikeUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + result.likes.size() < result.count) {
                        mLikeUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mLikeUsersPageDataLoader.setLoadMoreEnabled(false);
                    }

                    // isLoadFirst decides whether this page replaces the rows (first page or
                    // refresh) or is appended, with addNoRepeatDatas skipping rows already
                    // present.
                    if (mLikeUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(result.likes);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(result.likes);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() == null) {
                    return;
                }
                // Shows an empty-state message only if nothing was loaded, with one text when mUid
                // is the logged-in user and another otherwise.
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    if (mUid == getLoginAccount().getUid()) {
                        mLikeUsersPageDataLoader.setNoDataVisible("您还没有被赞过哦~");
                    } else {
                        mLikeUsersPageDataLoader.setNoDataVisible("TA还没有赞过哦~");
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() == null) {
                    return;
                }
                // With no rows on screen, the loader shows a full failure state. With rows
                // present, a toast reports the error and leaves the list untouched.
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mLikeUsersPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Builds the fans listener. It follows the same flow as the likes listener, but each response
     * wraps users in FansUserBean, so every callback first unwraps the user field into a plain
     * UserBean list.
     */
    private Listener<GetUserFansesBean> getGetUserFansesListener() {
        return new Listener<GetUserFansesBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserFansesBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    // A fresh list is built each time, so a null or empty fans field yields an
                    // empty list. On a first load that clears the rows.
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.fans != null && !result.fans.isEmpty()) {
                        for (FansUserBean userBean : result.fans) {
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
            public void onNext(Controller controller, GetUserFansesBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.fans != null && !result.fans.isEmpty()) {
                        for (FansUserBean userBean : result.fans) {
                            userBeans.add(userBean.user);
                        }
                    }

                    // Same load-more rule as for likes: (0 on a first load, else current rows) +
                    // this page's size must stay below result.count. Example: 40 rows shown, page
                    // of 40, count 90 gives 80<90, so it is on.
                    if (result.fans != null && !result.fans.isEmpty() && (mFansUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count) {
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
            public void onComplete(Controller controller) {
                if (getActivity() == null) {
                    return;
                }
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    if (mUid == getLoginAccount().getUid()) {
                        mFansUsersPageDataLoader.setNoDataVisible("您还没有粉丝哦~");;
                    } else {
                        mFansUsersPageDataLoader.setNoDataVisible("TA还没有粉丝哦~");;
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() == null) {
                    return;
                }
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mFansUsersPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Builds the listener shared by the attentions and common-attentions modes. Responses wrap
     * users in AttentionUserBean, which is unwrapped into UserBean rows before use.
     */
    private Listener<GetUserAttentionsBean> getGetUserAttentionsListener() {
        return new Listener<GetUserAttentionsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserAttentionsBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.attentions != null && !result.attentions.isEmpty()) {
                        for (AttentionUserBean userBean : result.attentions) {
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
            public void onNext(Controller controller, GetUserAttentionsBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.attentions != null && !result.attentions.isEmpty()) {
                        for (AttentionUserBean userBean : result.attentions) {
                            userBeans.add(userBean.user);
                        }
                    }

                    // Load-more uses the same rule as the other listeners and is checked before
                    // the rows are appended, so getDataCount still excludes this page.
                    if (result.attentions != null && !result.attentions.isEmpty() && (mAttentionUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count) {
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
            public void onComplete(Controller controller) {
                if (getActivity() == null) {
                    return;
                }
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    // The common-attentions mode reuses this listener, so the empty message is
                    // chosen by mode first and then by whether the list belongs to the logged-in
                    // user.
                    if (mType == TYPE_COMMON_ATTENTIONS) {
                        if (mUid == getLoginAccount().getUid()) {
                            mAttentionUsersPageDataLoader.setNoDataVisible("没有共同关注的好友");
                        } else {
                            mAttentionUsersPageDataLoader.setNoDataVisible("TA还没有与你共同关注的好友");
                        }
                    } else if (mUid == getLoginAccount().getUid()) {
                        mAttentionUsersPageDataLoader.setNoDataVisible("您还没有关注的萌友哦~");;
                    } else {
                        mAttentionUsersPageDataLoader.setNoDataVisible("TA还没有关注的萌友哦~");
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() == null) {
                    return;
                }
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mAttentionUsersPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Builds the friends listener. result.friends holds AttentionUserBean entries, unwrapped to
     * their user like the attentions list.
     */
    private Listener<GetUserFriendsBean> getGetUserFriendsListener() {
        return new Listener<GetUserFriendsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserFriendsBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.friends != null && !result.friends.isEmpty()) {
                        for (AttentionUserBean userBean : result.friends) {
                            userBeans.add(userBean.user);
                        }
                    }

                    if (mFriendUsersPageDataLoader.isLoadFirst()) {
                        mUsersRecyclerAdapter.setData(userBeans);
                    } else {
                        mUsersRecyclerAdapter.addNoRepeatDatas(userBeans);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, GetUserFriendsBean result, Object... otherResult) {
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    mCount = result.count;
                    List<UserBean> userBeans = new ArrayList<>();
                    if (result.friends != null && !result.friends.isEmpty()) {
                        for (AttentionUserBean userBean : result.friends) {
                            userBeans.add(userBean.user);
                        }
                    }

                    // Same load-more rule as the other listeners, applied to the friends page
                    // size.
                    if (result.friends != null && !result.friends.isEmpty() && (mFriendUsersPageDataLoader.isLoadFirst() ? 0 : mUsersRecyclerAdapter.getDataCount()) + userBeans.size() < result.count) {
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

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() == null) {
                    return;
                }
                // The message depends on mType and on whether mUid is the logged-in user.
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    if(mType == TYPE_COMMON_ATTENTIONS){
                        if (mUid == getLoginAccount().getUid()) {
                            mFriendUsersPageDataLoader.setNoDataVisible("没有共同关注的好友");;
                        } else {
                            mFriendUsersPageDataLoader.setNoDataVisible("TA还没有与你共同关注的好友");
                        }
                    }else {
                        if (mUid == getLoginAccount().getUid()) {
                            mFriendUsersPageDataLoader.setNoDataVisible("没有相互关注的好友");;
                        } else {
                            mFriendUsersPageDataLoader.setNoDataVisible("TA还没有相互关注的好友");
                        }
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() == null) {
                    return;
                }
                if (mUsersRecyclerAdapter.isDataEmpty()) {
                    mFriendUsersPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * Applies an edited nickname and note to the matching row in place, then redraws just that
     * row. The search stops at the first row with the same uid.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (getActivity() == null) {
            return;
        }

        List<UserBean> users = mUsersRecyclerAdapter.getData();
        for(int i=0;i<users.size();i++) {
            UserBean user = users.get(i);
            if(user.uid == event.user.uid) {
                user.nickName = event.user.nickName;
                user.note = event.user.note;
                mUsersRecyclerAdapter.updateItem(i);
                break;
            }
        }
    }

    /**
     * Reacts to the logged-in user following someone, so only lists owned by that account change.
     * In the friends, attentions and common-attentions modes, a qualifying user already listed
     * gets its row replaced by event.user. Otherwise the user is added at the top and mCount goes
     * up by one. In the fans mode, the matching fan's row is marked as followed.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (mUid == getLoginAccount().getUid()) {
            // && binds tighter than ||, so this reads as three mode-and-condition pairs. Friends
            // need isFriend(), while the two attention modes accept isAttentionOrFriend().
            if (event.user.isFriend() && mType == TYPE_FRIENDS || event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS || event.user.isAttentionOrFriend() && mType == TYPE_COMMON_ATTENTIONS) {
                if (mUsersRecyclerAdapter.contains(event.user)) {
                    List<UserBean> users = mUsersRecyclerAdapter.getData();
                    for(int i=0;i<users.size();i++) {
                        UserBean user = users.get(i);
                        if(user.uid == event.user.uid) {
                            mUsersRecyclerAdapter.updateData(i, event.user);
                            break;
                        }
                    }
                } else {
                    // The count is bumped together with the insert so the count row matches the
                    // added row.
                    mCount++;
                    mUsersRecyclerAdapter.insertData(0, event.user);
                }
            }

            if (mType == TYPE_FANS) {
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0;i<users.size();i++) {
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid) {
                        user.setAttention(true);
                        mUsersRecyclerAdapter.updateItem(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the logged-in user unfollowing someone. The following-type lists drop that user's
     * row and lower mCount. The fans list clears the follow mark on the row, or adds the user at
     * the top if they are still a fan but not listed.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (mUid == getLoginAccount().getUid()) {
            if (mType == TYPE_ATTENTIONS || mType == TYPE_FRIENDS || mType == TYPE_COMMON_ATTENTIONS) {
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0;i<users.size();i++) {
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid) {
                        mCount--;
                        mUsersRecyclerAdapter.removeData(i);
                        break;
                    }
                }
            }

            // Only users who still follow the logged-in account belong in the fans list, so
            // non-fans are ignored here.
            if (mType == TYPE_FANS && event.user.isFans()) {
                if (mUsersRecyclerAdapter.contains(event.user)) {
                    List<UserBean> users = mUsersRecyclerAdapter.getData();
                    for(int i=0;i<users.size();i++) {
                        UserBean user = users.get(i);
                        if(user.uid == event.user.uid) {
                            user.setAttention(false);
                            mUsersRecyclerAdapter.updateItem(i);
                            break;
                        }
                    }
                } else {
                    if (event.user.isFans()) {
                        mCount++;
                        mUsersRecyclerAdapter.insertData(0, event.user);
                    }
                }
            }
        }
    }

    /**
     * Handles a special follow like AttentionEvent. An existing row in a following-type list has
     * its special flag set, and a missing qualifying user is inserted at the top. In the fans
     * list, the row is marked both special and followed, because a special follow also counts as
     * following.
     */
    public void onEventMainThread(SpecialAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (mUid == getLoginAccount().getUid()) {
            if (event.user.isFriend() && mType == TYPE_FRIENDS || event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS || event.user.isAttentionOrFriend() && mType == TYPE_COMMON_ATTENTIONS) {
                if (mUsersRecyclerAdapter.contains(event.user)) {
                    List<UserBean> users = mUsersRecyclerAdapter.getData();
                    for(int i=0;i<users.size();i++) {
                        UserBean userBean = users.get(i);
                        if(userBean.uid == event.user.uid) {
                            userBean.setSpecial(true);
                            mUsersRecyclerAdapter.updateItem(i);
                            break;
                        }
                    }
                } else {
                    mCount++;
                    mUsersRecyclerAdapter.insertData(0, event.user);
                }
            }
            if (mType == TYPE_FANS) {
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0;i<users.size();i++) {
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid) {
                        user.setSpecial(true);
                        user.setAttention(true);
                        mUsersRecyclerAdapter.updateItem(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the special flag on a matching row. Unlike the follow events, it never inserts or
     * removes rows.
     */
    public void onEventMainThread(UnSpecialAttentionEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (mUid == getLoginAccount().getUid()) {
            if (event.user.isFriend() && mType == TYPE_FRIENDS || event.user.isAttentionOrFriend() && mType == TYPE_ATTENTIONS || event.user.isAttentionOrFriend() && mType == TYPE_COMMON_ATTENTIONS) {
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0;i<users.size();i++) {
                    UserBean userBean = users.get(i);
                    if(userBean.uid == event.user.uid) {
                        userBean.setSpecial(false);
                        mUsersRecyclerAdapter.updateItem(i);
                        break;
                    }
                }
            }
            if (mType == TYPE_FANS) {
                List<UserBean> users = mUsersRecyclerAdapter.getData();
                for(int i=0;i<users.size();i++) {
                    UserBean user = users.get(i);
                    if(user.uid == event.user.uid) {
                        user.setSpecial(false);
                        mUsersRecyclerAdapter.updateItem(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A blocked user is removed from the logged-in user's list in every mode, and mCount drops by
     * one to match.
     */
    public void onEventMainThread(BlackEvent event) {
        if (getActivity() == null) {
            return;
        }

        if (mUid == getLoginAccount().getUid()) {
            List<UserBean> users = mUsersRecyclerAdapter.getData();
            for(int i=0;i<users.size();i++) {
                UserBean user = users.get(i);
                if(user.uid == event.user.uid) {
                    mCount--;
                    mUsersRecyclerAdapter.removeData(i);
                    break;
                }
            }
        }
    }

    /**
     * Adapter for every mode. It reads mType, the mode's loader and mCount from the fragment, so
     * it must only be built after onViewCreated has set them.
     */
    private class UsersRecyclerAdapter extends CommonRcvAdapter<UserBean> {

        protected UsersRecyclerAdapter(List<UserBean> data) {
            super(data);
        }

        @Override
        public boolean hasHeadView() {
            // The header row, which opens AddFriendActivity on click, exists only in the friends
            // mode.
            return mType == TYPE_FRIENDS;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem() {
                @Override
                public int getLayoutResId() {
                    return R.layout.user_list_head;
                }

                @Override
                public void onBindViews(View root) {
                    root.findViewById(R.id.friend_layout).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            AddFriendActivity.launch(getActivity());
                        }
                    });
                }

                @Override
                public void onUpdateViews() {
                }

                @Override
                public void onSetViews() {
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // The load-more footer shows while the mode's loader has load-more on and at least one
            // row is loaded. In each mode, this is the opposite of hasCountView.
            if (mType == TYPE_ATTENTIONS) {
                return mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FANS) {
                return mFansUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_LIKE_SHARE_USERS) {
                return mLikeUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_FRIENDS) {
                return mFriendUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if (mType == TYPE_COMMON_ATTENTIONS) {
                return mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            }
            return false;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public boolean hasCountView() {
            if(mType == TYPE_ATTENTIONS) {
                return !mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if(mType == TYPE_FANS) {
                return !mFansUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if(mType == TYPE_FRIENDS) {
                return !mFriendUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            } else if(mType == TYPE_COMMON_ATTENTIONS){
                return !mAttentionUsersPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
            }
            return false;
        }

        @Override
        public AdapterCountItem onCreateCountItem() {
            return new CountItem() {
                @Override
                public void onUpdateViews() {
                    if(mType == TYPE_ATTENTIONS) {
                        count.setText(String.valueOf(mCount) + "位关注萌友");
                    } else if(mType == TYPE_FRIENDS) {
                        count.setText(String.valueOf(mCount) + "位互相关注好友");
                    } else if(mType == TYPE_FANS) {
                        count.setText(String.valueOf(mCount) + "位粉丝");
                    } else if(mType == TYPE_COMMON_ATTENTIONS){
                        // The common-attentions mode counts the rows loaded in the adapter instead
                        // of using the server total in mCount.
                        count.setText(mUsersRecyclerAdapter.getDataCount() + "位共同关注");
                    }
                }
            };
        }

        @Override
        public AdapterItem<UserBean> onCreateItem(int itemType) {
            if(itemType == 0) {
                return new SystemUserItem() {
                    @Override
                    public void onClickItem(UserBean model, int position) {
                        UserSpaceActivity.launch(getActivity(), model.uid, model);
                    }
                };
            } else if(itemType == 1) {
                return new UserItem() {
                    @Override
                    public void onClickItem(UserBean model, int position) {
                        UserSpaceActivity.launch(getActivity(), model.uid, model);
                    }

                    @Override
                    public void onClickPet(UserBean model, PetBean pet, int position) {
                        // Tapping the pet at position 3 opens the user's full pet list. Any other
                        // position opens that single pet's space.
                        if(position == 3) {
                            OtherPetListActivity.launch(getActivity(), model.uid, model.nickName);
                        } else {
                            PetSpaceActivity.launch(getActivity(), pet.id, model.uid, model, true);
                        }
                    }
                };
            }
            return null;
        }

        @Override
        public int getItemType(int position, UserBean userBean) {
            // Users the UserController reports as special get type 0 and SystemUserItem. All other
            // users get type 1 and UserItem with pet taps.
            return UserController.getInstance().isSpecialUser(userBean.uid) ? 0 : 1;
        }
    }
}
