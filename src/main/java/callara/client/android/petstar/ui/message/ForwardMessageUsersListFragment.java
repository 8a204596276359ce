/*
 * Lists the logged-in account's fans, followed users or mutual friends so that a message can be
 * forwarded to one of them, and returns the chosen user with the message id as the host activity's
 * result. The kind of list is fixed by the factory used, stored in the arguments and read in
 * onViewCreated, which builds only the matching PageDataLoader. Each loader fetches pages through
 * UserController, keeping the single request in flight in mLastController. Its delegate listener
 * merges users into mUsersBeans, which the adapter copies and shows, with a trailing total-count
 * row once no more pages remain. A tap on a user opens a confirm dialog, while the search header
 * launches a search activity whose result is passed on the same way in onActivityResult.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.library.bean.FansUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetUserAttentionsBean;
import callara.client.android.library.http.bean.GetUserFansesBean;
import callara.client.android.library.http.bean.GetUserFriendsBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ForwardMessageUsersListFragment extends PetstarFragment {

    /**
     * Request code for the search activity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_CODE_CHOICE_USER = 2448;
    /**
     * List kinds stored under the "type" argument; every branch on mType tests only these three
     * values, so any other value builds no loader and shows an empty list.
     */
    private static final int TYPE_ATTENTIONS = 2;
    private static final int TYPE_FANS = 3;
    private static final int TYPE_FRIENDS = 4;

    private LayoutInflater mLayoutInflater;
    private ListView mRecyclerView;
    /**
     * Set from the arguments in onViewCreated and used by the adapter and the load dispatch, so it
     * must be read before any loading starts.
     */
    private int mType;
    /**
     * Id of the message being forwarded, defaulting to -1 when the argument is absent; it is
     * echoed back unchanged in every result intent.
     */
    private long mMessageModelId;
    private String mMessagePreview;
    /**
     * Only the loader matching mType is created; the other two stay null, so code that touches a
     * loader must branch on mType first.
     */
    private PageDataLoader<GetUserFansesBean> mFansUsersPageDataLoader;
    private PageDataLoader<GetUserAttentionsBean> mAttentionUsersPageDataLoader;
    private PageDataLoader<GetUserFriendsBean> mFriendUsersPageDataLoader;
    /**
     * Users collected across pages for the current list; cleared on a first-page load and on
     * release, and copied into the adapter by setData.
     */
    private final LinkedList<UserBean> mUsersBeans = new LinkedList<>();
    private UsersRecyclerAdapter mUsersRecyclerAdapter;
    /**
     * Total count reported by the latest response, shown in the trailing count row.
     */
    private int mCount;
    /**
     * The request in flight, shared by all loader callbacks; each new request cancels the previous
     * one first, so at most one is pending and a late reply from a replaced page cannot be merged.
     */
    private Controller mLastController;

    /**
     * Each factory packs the list kind, message id and preview text into the arguments under the
     * keys that onViewCreated reads back, so the fragment can be recreated from its arguments
     * alone.
     */
    public static ForwardMessageUsersListFragment newFansUsersInstance(long messageModelId, String messagePreview) {
        Bundle bundle=new Bundle();
        bundle.putInt("type", TYPE_FANS);
        bundle.putLong("messageModelId", messageModelId);
        bundle.putString("messagePreview", messagePreview);
        ForwardMessageUsersListFragment forwardMessageUsersListFragment=new ForwardMessageUsersListFragment();
        forwardMessageUsersListFragment.setArguments(bundle);

        return forwardMessageUsersListFragment;
    }

    /**
     * Same argument layout as the fans factory, with the type set for followed users.
     */
    public static ForwardMessageUsersListFragment newAttentionUsersInstance(long messageModelId, String messagePreview) {
        Bundle bundle=new Bundle();
        bundle.putInt("type", TYPE_ATTENTIONS);
        bundle.putLong("messageModelId", messageModelId);
        bundle.putString("messagePreview", messagePreview);
        ForwardMessageUsersListFragment forwardMessageUsersListFragment=new ForwardMessageUsersListFragment();
        forwardMessageUsersListFragment.setArguments(bundle);

        return forwardMessageUsersListFragment;
    }

    /**
     * Same argument layout as the fans factory, with the type set for mutual friends.
     */
    public static ForwardMessageUsersListFragment newFriendUsersInstance(long messageModelId, String messagePreview) {
        Bundle bundle=new Bundle();
        bundle.putInt("type", TYPE_FRIENDS);
        bundle.putLong("messageModelId", messageModelId);
        bundle.putString("messagePreview", messagePreview);
        ForwardMessageUsersListFragment forwardMessageUsersListFragment=new ForwardMessageUsersListFragment();
        forwardMessageUsersListFragment.setArguments(bundle);

        return forwardMessageUsersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for later inflation of the header and of the adapter's rows, which run outside this
        // callback.
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_user_simple_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read here rather than in onCreate, so every field set from them is valid
        // only from this point in the lifecycle.
        mType = getArguments().getInt("type");
        mMessageModelId = getArguments().getLong("messageModelId", -1);
        mMessagePreview = getArguments().getString("messagePreview");

        LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // The load-more footer starts hidden; the loader receives it below through
        // setLoadMoreView.
        LoadMoreView loadMoreView = new LoadMoreView(getActivity());
        loadMoreView.setVisibility(View.GONE);
        mRecyclerView = (ListView) view.findViewById(R.id.users_recycler_view);
        View headView = mLayoutInflater.inflate(R.layout.forward_users_list_head, null);
        // Tapping the search box opens a per-type search for result, passing the same message id
        // and preview; its answer comes back through onActivityResult with
        // REQUEST_CODE_CHOICE_USER.
        getUIModule().setViewInertOnClickListener(headView, R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ForwardMessageSearchUserByTypeActivity.launchForResult(ForwardMessageUsersListFragment.this, REQUEST_CODE_CHOICE_USER, mType, mMessageModelId, mMessagePreview);
            }
        });
        // The header is added before setAdapter, so the ListView wraps the adapter; positions in
        // the click handler then include the header row.
        mRecyclerView.addHeaderView(headView);
        mRecyclerView.setHeaderDividersEnabled(false);
        mRecyclerView.setFooterDividersEnabled(false);
        mRecyclerView.addFooterView(loadMoreView);
        mUsersRecyclerAdapter = new UsersRecyclerAdapter();
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return;
                }

                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    final UserBean userBean;
                    // The header and footer are added without data, and the count row returns null
                    // from getItem, so a tap on any of them yields null and is ignored by the
                    // check below.
                    userBean = (UserBean) parent.getAdapter().getItem(position);
                    if (userBean != null) {
                        // The dialog shows "send to" plus the user's display name, with the
                        // message preview as its body. The callback sets the host activity's
                        // result to the chosen user and message id, then finishes it; null is
                        // passed for the second callback.
                        getDialogModule().showTwoButtonDialog("发送到 " + userBean.getDisplayName(), mMessagePreview, "发送", "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent();
                                intent.putExtra("user", userBean);
                                intent.putExtra("messageModelId", mMessageModelId);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }, null);
                    }
                }
            }
        });
        PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the first page without asking for cache.
                loadFirstPageData(false);
            }
        });

        // Only the loader for the current type is built, which loadFirstPageData and the adapter's
        // getCount rely on.
        if (mType == TYPE_ATTENTIONS) {
            initAttentionUsersPageDataLoader(pullToRefreshView, loadingView, loadMoreView);
        } else if (mType == TYPE_FANS) {
            initFansUsersPageDataLoader(pullToRefreshView, loadingView, loadMoreView);
        } else if (mType == TYPE_FRIENDS) {
            initFriendUsersPageDataLoader(pullToRefreshView, loadingView, loadMoreView);
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only when nothing is listed yet, so a repeated check keeps the pages already
        // loaded; this first load asks for cache.
        if (mUsersBeans.isEmpty()) {
            loadFirstPageData(true);
        }
    }

    private void initFansUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadingView loadingView, LoadMoreView loadMoreView) {

        // The last constructor argument is 5 on Wi-Fi and 2 otherwise, decided once when the
        // loader is created.
        mFansUsersPageDataLoader = new PageDataLoader<GetUserFansesBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetUserFansesBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling and clearing before the new call keeps mLastController pointing only
                // at the newest request.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Fans of the logged-in account, identified by its uid; needCache comes from the
                // caller, so it is true from onCheckData and false from pull to refresh.
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(), needCache, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserFansesBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Next pages never ask for cache.
                mLastController = UserController.getInstance().getUserFanses(getLoginAccount(), false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

        };
        mFansUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFansUsersPageDataLoader.setLoadingView(loadingView);
        mFansUsersPageDataLoader.setLoadMoreView(loadMoreView);
        // The delegate listener receives the fetched pages and merges them into mUsersBeans.
        mFansUsersPageDataLoader.setDelegateLoadListener(getGetUserFansesListener());
    }

    /**
     * Mirrors the fans loader but fetches mutual friends.
     */
    private void initFriendUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadingView loadingView, LoadMoreView loadMoreView) {

        mFriendUsersPageDataLoader = new PageDataLoader<GetUserFriendsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetUserFriendsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(), needCache, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserFriendsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserFriends(getLoginAccount(), false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

        };
        mFriendUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mFriendUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mFriendUsersPageDataLoader.setLoadingView(loadingView);
        mFriendUsersPageDataLoader.setDelegateLoadListener(getGetUserFriendsListener());
    }

    /**
     * Mirrors the fans loader but fetches followed users; the two extra false flags are passed
     * unchanged on both first and next pages.
     */
    private void initAttentionUsersPageDataLoader(PullToRefreshView pullToRefreshView, LoadingView loadingView, LoadMoreView loadMoreView) {

        mAttentionUsersPageDataLoader = new PageDataLoader<GetUserAttentionsBean>(mRecyclerView, false, 40, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetUserAttentionsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), needCache, false, false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetUserAttentionsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = UserController.getInstance().getUserAttentions(getLoginAccount(), false, false, false, getLoginAccount().getUid(), pageNextNo, pageNum, pageSize, listener);
            }

        };
        mAttentionUsersPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mAttentionUsersPageDataLoader.setLoadMoreView(loadMoreView);
        mAttentionUsersPageDataLoader.setLoadingView(loadingView);
        mAttentionUsersPageDataLoader.setDelegateLoadListener(getGetUserAttentionsListener());
    }

    /**
     * Dispatches to the loader for the current type; for an unknown type nothing is loaded.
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

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels any pending request so no callback runs after release; the list is cleared so a
        // later check starts from the first page.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        if (mUsersBeans != null) {
            mUsersBeans.clear();
        }
    }

    /**
     * Builds the listener for friend pages. Cache results are shown at once, while network pages
     * are merged in onNext and shown only in onComplete.
     */
    private Listener<GetUserFriendsBean> getGetUserFriendsListener() {
        return new Listener<GetUserFriendsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserFriendsBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    // On a first-page load the old list is dropped, so a refresh replaces rather
                    // than appends.
                    if (mFriendUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    for (AttentionUserBean attentionUserBean : result.friends) {
                        // A user already in the list, by the bean's equals, is skipped, so
                        // overlapping pages add no duplicate row.
                        if (!mUsersBeans.contains(attentionUserBean.user)) {
                            mUsersBeans.add(attentionUserBean.user);
                        }
                    }
                    // Cache results do not change whether more pages can load; they only refresh
                    // the view.
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onNext(Controller controller, GetUserFriendsBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    if (mFriendUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    if (result.friends != null && !result.friends.isEmpty()) {
                        for (AttentionUserBean attentionUserBean : result.friends) {
                            if (!mUsersBeans.contains(attentionUserBean.user)) {
                                mUsersBeans.add(attentionUserBean.user);
                            }
                        }
                    }
                    // More pages stay enabled only while this page brought users and the list is
                    // still below the total. For example, with a count of 95, 80 listed users keep
                    // load-more on; once 95 are listed, or a page comes back empty, it turns off
                    // and the count row appears.
                    if (result.friends != null && !result.friends.isEmpty() && mUsersBeans.size() < result.count) {
                        mFriendUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mFriendUsersPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() != null) {
                    // Network pages reach the adapter only here, after onNext has merged them.
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (getActivity() != null) {
                    // Shows the exception's detail as a toast and leaves the list as it was.
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        };
    }

    /**
     * Same merge rules as the friends listener, reading the fans field of each page.
     */
    private Listener<GetUserFansesBean> getGetUserFansesListener() {
        return new Listener<GetUserFansesBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserFansesBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    if (mFansUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    for (FansUserBean fansUserBean : result.fans) {
                        if (!mUsersBeans.contains(fansUserBean.user)) {
                            mUsersBeans.add(fansUserBean.user);
                        }
                    }
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onNext(Controller controller, GetUserFansesBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    if (mFansUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    if (result.fans != null && !result.fans.isEmpty()) {
                        for (FansUserBean fansUserBean : result.fans) {
                            if (!mUsersBeans.contains(fansUserBean.user)) {
                                mUsersBeans.add(fansUserBean.user);
                            }
                        }
                    }
                    // Same rule as for friends: enabled while the page is non-empty and fewer
                    // users are listed than result.count.
                    if (result.fans != null && !result.fans.isEmpty() && mUsersBeans.size() < result.count) {
                        mFansUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mFansUsersPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() != null) {
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        };
    }

    /**
     * Same merge rules as the friends listener, reading the attentions field of each page.
     */
    private Listener<GetUserAttentionsBean> getGetUserAttentionsListener() {
        return new Listener<GetUserAttentionsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetUserAttentionsBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    for (AttentionUserBean attentionUserBean : result.attentions) {
                        if (!mUsersBeans.contains(attentionUserBean.user)) {
                            mUsersBeans.add(attentionUserBean.user);
                        }
                    }
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onNext(Controller controller, GetUserAttentionsBean result, Object... params) {
                if (getActivity() != null && result != null) {
                    if (mAttentionUsersPageDataLoader.isLoadFirst()) {
                        mUsersBeans.clear();
                    }
                    mCount = result.count;
                    if (result.attentions != null && !result.attentions.isEmpty()) {
                        for (AttentionUserBean attentionUserBean : result.attentions) {
                            if (!mUsersBeans.contains(attentionUserBean.user)) {
                                mUsersBeans.add(attentionUserBean.user);
                            }
                        }
                    }
                    // Same rule as for friends: enabled while the page is non-empty and fewer
                    // users are listed than result.count.
                    if (result.attentions != null && !result.attentions.isEmpty() && mUsersBeans.size() < result.count) {
                        mAttentionUsersPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mAttentionUsersPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() != null) {
                    mUsersRecyclerAdapter.setData(mUsersBeans);
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (getActivity() != null) {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        };
    }

    /**
     * Shows the users as plain or special rows, plus the optional trailing count row, from its own
     * copy of the list.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {

        public List<UserBean> mUserBeanList;

        /**
         * Copies the given list, so later changes to mUsersBeans are not shown until the next
         * call; null gives an empty list. Either way the view is told to redraw.
         */
        public void setData(List<UserBean> userBeanList) {
            if (userBeanList != null) {
                mUserBeanList = new ArrayList<>(userBeanList);
            } else {
                mUserBeanList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        // Once no more pages can be loaded, one extra trailing row shows the total count
        @Override
        public int getCount() {
            // An empty or unset list gives 0 rows, so no count row shows without users. For
            // example, 3 users with load-more off give 4 rows, with row 3 as the count row.
            if (mType == TYPE_ATTENTIONS) {
                return ((mUserBeanList != null && !mUserBeanList.isEmpty()) ? mUserBeanList.size() + (mAttentionUsersPageDataLoader.isLoadMoreEnabled() ? 0 : 1) : 0);
            } else if (mType == TYPE_FANS) {
                return ((mUserBeanList != null && !mUserBeanList.isEmpty()) ? mUserBeanList.size() + (mFansUsersPageDataLoader.isLoadMoreEnabled() ? 0 : 1) : 0);
            } else if (mType == TYPE_FRIENDS) {
                return ((mUserBeanList != null && !mUserBeanList.isEmpty()) ? mUserBeanList.size() + (mFriendUsersPageDataLoader.isLoadMoreEnabled() ? 0 : 1) : 0);
            }
            return 0;
        }

        @Override
        public UserBean getItem(int position) {
            // Positions past the list, which is only the count row, return null; getItemViewType
            // and the click handler both rely on this.
            return position < mUserBeanList.size() ? mUserBeanList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three kinds must be declared so the ListView recycles each row only into a row of
            // the same kind, keeping the tag casts in getView valid.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an ordinary user, 1 is a user that UserController marks special by uid,
            // and 2 is the count row that getItem leaves null.
            UserBean userBean = getItem(position);
            if (userBean != null) {
                return UserController.getInstance().isSpecialUser(userBean.uid) ? 1 : 0;
            }
            return 2;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // Ordinary users get the plain layout, with the avatar, auth flags, nickname and a
            // gender icon after the name.
            if (viewType == 0) {
                UserViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.user_list_simple_item, null);
                    viewHolder = new UserViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (UserViewHolder) convertView.getTag();
                }
                UserBean userBean = getItem(position);
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userBean.icon)), userBean.isAuthFlag(), userBean.isAuthFlagSpecial());
                viewHolder.name.setText(userBean.nickName);
                ViewUtils.setRightDrawable(viewHolder.name, userBean.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            } else if (viewType == 1) {
                UserViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.user_list_simple_system_item, null);
                    viewHolder = new UserViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (UserViewHolder) convertView.getTag();
                }
                UserBean userBean = getItem(position);
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(userBean.icon)), userBean.isAuthFlag(), userBean.isAuthFlagSpecial());
                viewHolder.name.setText(userBean.nickName);
            } else if (viewType == 2) {
                CountViewHolder coutViewHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.user_message_count_foot_list_item_simple, null);
                    coutViewHolder = new CountViewHolder(convertView);
                    convertView.setTag(coutViewHolder);
                } else {
                    coutViewHolder = (CountViewHolder) convertView.getTag();
                }
                if (mType == TYPE_ATTENTIONS) {
                    coutViewHolder.count.setText(String.valueOf(mCount) + "位关注萌友");
                } else if (mType == TYPE_FRIENDS) {
                    coutViewHolder.count.setText(String.valueOf(mCount) + "位互相关注好友");
                } else if (mType == TYPE_FANS) {
                    coutViewHolder.count.setText(String.valueOf(mCount) + "位粉丝");
                }
            }
            return convertView;
        }
    }

    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView name;

        /**
         * Caps the name width at the screen width less 140 dp; on a 1080 px wide screen where 140
         * dp is 420 px, the cap is 660 px.
         */
        public UserViewHolder(View view) {
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140.0F));
        }
    }

    private class CountViewHolder {
        public TextView count;

        public CountViewHolder(View view) {
            count = (TextView) view.findViewById(R.id.count_text);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the search launched by the header is handled; other codes
        // fall through to the base class alone.
        if (requestCode == REQUEST_CODE_CHOICE_USER && resultCode==Activity.RESULT_OK && data!=null) {
            UserBean userBean = (UserBean) data.getSerializableExtra("user");
            // The message id comes from the search result, defaulting to -1, rather than from this
            // fragment's own field.
            long messageModelId = data.getLongExtra("messageModelId",-1);

            // A result without a user leaves this screen open; otherwise it is passed on in the
            // same form as a direct tap, and the activity finishes.
            if (userBean!=null) {
                Intent intent = new Intent();
                intent.putExtra("user", userBean);
                intent.putExtra("messageModelId", messageModelId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

}
