/*
 * Searches users by keyword and shows them in a paged list, then acts on a tapped user in one of
 * three ways: opening their space, opening a chat, or returning them to the caller as a result.
 * The launch helpers put the keyword and click action in the intent, onCreate wires the views, and
 * onPostCreate runs any initial search. search() and searchData() reset mPageNextNo to 1, while
 * the Mugen attacher calls searchMoreData() near the list end; both go through searchDataImpl().
 * The listener's callbacks test mPageNextNo to tell a fresh search from a further page, and they
 * fill mUserBeans, which the adapter copies. Event-bus handlers patch matching users in place.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class SearchUserActivity extends PetstarActivity {

    /**
     * Intent extra key for the starting keyword; onPostCreate searches at once when it is
     * non-empty.
     */
    private static final String KEYWORD = "keyword";

    public static void launch(Activity activity, String keyword, int clickItemAction) {
        if (activity != null) {
            Intent intent = new Intent(activity, SearchUserActivity.class);
            intent.putExtra(KEYWORD, keyword);
            intent.putExtra(CLICK_ITEM_ACTION, clickItemAction);
            activity.startActivity(intent);
        }
    }

    /**
     * Starts with no keyword, so mKeyWord is null and nothing is searched until the user types.
     */
    public static void launch(Activity activity, int clickItemAction) {
        if (activity != null) {
            Intent intent = new Intent(activity, SearchUserActivity.class);
            intent.putExtra(CLICK_ITEM_ACTION, clickItemAction);
            activity.startActivity(intent);
        }

    }

    /**
     * Opens in choice mode; tapping a user finishes with RESULT_OK and the UserBean under the
     * extra "user".
     */
    public static void launchForResult(Activity activity,int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, SearchUserActivity.class);
            intent.putExtra(CLICK_ITEM_ACTION, CLICK_ITEM_ACTION_CHOICE);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Intent extra key for the click action; onCreate falls back to CLICK_ITEM_ACTION_SPACE when
     * it is absent.
     */
    private static final String CLICK_ITEM_ACTION = "click_action";

    /** 启动聊天界面 */
    public static final int CLICK_ITEM_ACTION_CHAT = 1;
    /** 启动个人空间界面 */
    public static final int CLICK_ITEM_ACTION_SPACE = 2;
    /** 选择用户 */
    public static final int CLICK_ITEM_ACTION_CHOICE = 3;

    private TitleBar mTitleBar;
    private EditText mSearchEditView;
    private TextView mSearchOrCancleView;
    private ListView mSearchResultListView;
    private LoadingView mLoadingView;
    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    /**
     * True from the listener's onStart until a completion callback runs; Mugen reads it through
     * isLoading() so it does not start another page while one is in flight.
     */
    private boolean isLoading;
    private LayoutInflater mLayoutInflater;

    /**
     * Master result list; the adapter receives a shallow copy through setData, so list changes
     * appear only after setData, while field changes on the shared UserBean objects need only
     * notifyDataSetChanged.
     */
    private final List<UserBean> mUserBeans = new ArrayList<>();

    /**
     * Keyword used for every page request of the current search; it is replaced only by search().
     */
    private String mKeyWord = "";
    private int mClickItemAction;
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        mKeyWord = getIntent().getStringExtra(KEYWORD);
        mClickItemAction = getIntent().getIntExtra(CLICK_ITEM_ACTION, CLICK_ITEM_ACTION_SPACE);

        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        // Added before setAdapter because older ListView versions reject footers added afterwards;
        // the footer shows the load-more or no-more text.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mSearchResultListView.setAdapter(mUsersRecyclerAdapter);
        // parent.getAdapter() is the ListView's wrapper that includes the footer, so tapping the
        // footer yields a null item, which the null check skips.
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    UserBean user = (UserBean) parent.getAdapter().getItem(position);
                    if (user != null) {
                        if (mClickItemAction == CLICK_ITEM_ACTION_SPACE) {
                            UserSpaceActivity.launch(getActivity(), user.uid, user);
                        } else if (mClickItemAction == CLICK_ITEM_ACTION_CHAT) {
                            UserMessageActivity.launch(getActivity(), user);
                        } else if (mClickItemAction == CLICK_ITEM_ACTION_CHOICE) {
                            Intent result = new Intent();
                            result.putExtra("user", user);
                            setResult(Activity.RESULT_OK, result);
                            SearchUserActivity.this.finish();
                        }
                    }
                }
            }
        });

        // The IME search key searches only for non-empty trimmed text; returning false leaves the
        // default editor handling in place.
        mSearchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String keyword = mSearchEditView.getText().toString().trim();
                        if (!TextUtils.isEmpty(keyword)) {
                            search(keyword);
                        }
                        break;
                }
                return false;
            }
        });

        mSearchEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The right-hand button doubles as search and cancel: an empty field shows the cancel
            // label and hides the loading view, and any text shows the search label.
            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString().trim();
                if (key.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    mSearchOrCancleView.setText("搜索");
                }
            }
        });

        mSearchOrCancleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The button's current label decides the action, so this branch must match the
                // strings set in afterTextChanged and search().
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                } else {
                    mLoadingView.setVisibility(View.GONE);
                    String keyword = mSearchEditView.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {
                        SearchUserActivity.this.finish();
                    }
                    mSearchEditView.setText("");
                }
            }
        });

        // The attacher calls onLoadMore as the list nears its end, but only while load-more is
        // enabled by the listener and isLoading() is false.
        mLoadMoreAttacher = Mugen.with(mSearchResultListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                searchMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        // Registers for the attention and note events handled at the end of the class; finish and
        // onDestroy both unregister.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Runs after onCreate, so the views and listener used by search() are already set up.
        if (!TextUtils.isEmpty(mKeyWord)) {
            search(mKeyWord);
        }
    }

    /**
     * Also hides the soft keyboard, since the edit field may still hold focus when the screen
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("搜索");
        mTitleBar.setRightViewIsGone();

        // The title bar's back arrow shares onBack with the hardware back key.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onBack();
            }
        });
    }

    private void search(String keyword) {
        // Stored first, because searchDataImpl reads mKeyWord for this page and for all later
        // pages.
        mKeyWord = keyword;
        // setText fires afterTextChanged, which sets the search label; the label assignment below
        // must come after it so the button reads cancel once a search has started.
        mSearchEditView.setText(keyword);
        mSearchEditView.setSelection(keyword.length());
        mSearchOrCancleView.setText("取消");
        searchData();
    }

    public void searchData() {
        // Page 1 makes the listener treat the request as a fresh search: onStart clears the list
        // and onNext replaces it.
        mPageNextNo = 1;
        searchDataImpl();
    }

    /**
     * Reuses the page number that onNext already advanced, so this fetches the next unseen page.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    private void searchDataImpl() {
        // Any earlier request's controller is cancelled before a new one is started and kept in
        // mSearchController.
        if (mSearchController != null) {
            mSearchController.cancelController();
        }
        mSearchController = UserController.getInstance().searchUserByKeyword(getLoginAccount(), mKeyWord, 0, mPageNextNo, mPageSize, mGetUserByUserNameBeanListener);
    }

    /**
     * One-based page to request next. For example, a new search sets 1, a successful onNext makes
     * it 2, and the next scroll to the end requests page 2 with 20 users per page.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    private Controller mSearchController;
    private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {

        // For a first page, the list is emptied and the loading spinner shown; for later pages,
        // only the footer switches to its load-more text.
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            if (mPageNextNo <= 1) {
                mLoadingView.setLoading(R.string.loading);
                mLoadMoreView.setVisibility(View.GONE);
                mUserBeans.clear();
                mUsersRecyclerAdapter.setData(mUserBeans);
            } else {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }
        }

        @Override
        public void onCacheComplete(Controller controller, UserListBean result, Object... otherResults) {
            if (mPageNextNo <= 1) {
                mUserBeans.clear();
            }
            if (result.users != null && !result.users.isEmpty()) {
                for (UserBean user : result.users) {
                    if (!mUserBeans.contains(user)) {
                        mUserBeans.add(user);
                    }
                }
            }
            mUsersRecyclerAdapter.setData(mUserBeans);
            mLoadMoreAttacher.setLoadMoreEnabled(false);
            mLoadMoreView.noMoreText();
            if (mUserBeans.isEmpty()) {
                mLoadingView.setNoDataVisible("没有查找到相关用户");
            } else {
                mLoadingView.setLoading(false);
            }
            isLoading = false;
        }

        @Override
        public void onNext(Controller controller, UserListBean result, Object... otherResults) {
            if (mPageNextNo <= 1) {
                mUserBeans.clear();
                mLoadingView.setLoading(false);
            }
            if (result != null) {
                if (result.users != null && !result.users.isEmpty()) {
                    mUserBeans.addAll(result.users);
                }
                // An empty or missing page also ends paging, even when result.count is larger.
                if (result.users == null || result.users.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    if (mUserBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
            }
            mUsersRecyclerAdapter.setData(mUserBeans);
            // The footer shows no-more text after every page; onStart switches it back to
            // load-more text when the next page begins.
            mLoadMoreView.noMoreText();
            if (mUserBeans.isEmpty()) {
                mLoadingView.setNoDataVisible("没有查找到相关用户");
            }
            // Advanced even when result is null, so the next load asks for the following page.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (mPageNextNo <= 1) {
                mLoadingView.setLoadFailVisible(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
            mLoadMoreView.noMoreText();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Holds its own copy of the users, set only through setData.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {

        private List<UserBean> mAdapterUserBean;

        /**
         * Copies the given list, so later edits to mUserBeans do not reach the view until setData
         * is called again; null gives an empty list.
         */
        public void setData(List<UserBean> user) {
            if (user == null) {
                mAdapterUserBean = new ArrayList<UserBean>();
            } else {
                mAdapterUserBean = new ArrayList<>(user);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAdapterUserBean == null ? 0 : mAdapterUserBean.size();
        }

        @Override
        public UserBean getItem(int position) {
            return mAdapterUserBean.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            UserBean user = getItem(position);
            // Loads the 160-size WebP avatar URL and passes both auth flags to the avatar view for
            // its badge.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            holder.name.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.name,
                    user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            // The third text line shows the user's uid after an "ID号:" prefix rather than a
            // location.
            holder.location.setText("ID号:" + user.uid);
            return convertView;
        }
    }

    private class UserViewHolder {

        public UserAvatarView icon;
        public TextView name;
        public TextView location;

        public UserViewHolder(View view) {
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            location = (TextView) view.findViewById(R.id.location);
        }
    }

    /**
     * 处理用户点击返回键操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, because onBack returns true in both of its
        // branches.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean onBack() {
        // onStart makes the loading view visible for every search, so while results are shown the
        // first back clears the search, and a second back closes the screen.
        if (mLoadingView.getVisibility() == View.GONE) {
            SearchUserActivity.this.finish();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mSearchOrCancleView.setText("取消");
            mSearchEditView.setText("");
        }
        return true;
    }

    /**
     * Marks every listed user with the event's uid as followed; the adapter shares these UserBean
     * objects, so a refresh is enough.
     */
    public void onEventMainThread(AttentionEvent event) {
        for (UserBean user : mUserBeans) {
            if (user.uid == event.user.uid) {
                user.setAttention(true);
                continue;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the follow flag on every listed user whose uid matches the event's user, then
     * refreshes the rows.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        for (UserBean user : mUserBeans) {
            if (user.uid == event.user.uid) {
                user.setAttention(false);
                continue;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the new nickname and note onto every listed user with the same uid, so the rows show
     * the updated name.
     */
    public void onEventMainThread(UserNoteEvent event) {
        for (UserBean user : mUserBeans) {
            if (user.uid == event.user.uid) {
                user.nickName = event.user.nickName;
                user.note = event.user.note;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }
}
