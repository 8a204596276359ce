/*
 * Searches users of one type by keyword, pages the results into a list, and opens either a user's
 * space or a chat with that user when a row is tapped. Typing calls search(), which stores the
 * keyword, restarts paging through searchData(), and relabels a footer that hands the keyword to
 * SearchUserActivity. searchDataImpl() cancels any running request and starts a new one whose
 * listener fills mUserBeans. The Mugen attacher calls searchMoreData() near the end of the list
 * while isLoading is false, reusing mPageNextNo. Event-bus handlers update matching users in place
 * and refresh the rows.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SearchUserByTypeActivity extends PetstarActivity {

    /**
     * Intent extra key for the user type, which is passed unchanged to every search request.
     */
    private static final String SEARCH_TYPE = "type";

    /**
     * Intent extra key for what tapping a row does; it holds one of the two CLICK_ITEM_ACTION
     * values.
     */
    private static final String CLICK_ITEM_ACTION = "click_action";

    public static final int CLICK_ITEM_ACTION_CHAT = 1;

    public static final int CLICK_ITEM_ACTION_SPACE = 2;

    /**
     * Does nothing when activity is null; type and clickItemAction become the extras read back in
     * onCreate.
     */
    public static void launch(Activity activity, int type, int clickItemAction) {
        if (activity != null) {
            Intent intent = new Intent(activity, SearchUserByTypeActivity.class).putExtra(SEARCH_TYPE, type);
            intent.putExtra(CLICK_ITEM_ACTION, clickItemAction);
            activity.startActivity(intent);
        }
    }

    private LayoutInflater mLayoutInflater;

    private TitleBar mTitleBar;

    private int mType;

    private EditText mSearchEditView;

    private TextView mSearchOrCancleView;

    private ListView mSearchResultListView;

    private View mFootView;

    private TextView mFootTextView;

    private BaseAttacher mLoadMoreAttacher;

    private LoadMoreView mLoadMoreView;

    private LoadingView mLoadingView;

    private final List<UserBean> mUserBeans = new ArrayList<UserBean>();

    /**
     * Shared by every request and by the highlighting in the adapter and footer; it stays empty
     * until the first search.
     */
    private String mKeyWord = "";

    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    /**
     * Next page to request; 1 marks a fresh search, and each listener callback checks it to choose
     * between replacing the list and appending to it. Only onNext advances it.
     */
    private int mPageNextNo = 1;

    private final int mPageSize = 20;

    /**
     * Set in onStart and cleared when a request finishes or fails; the Mugen attacher reads it so
     * that it does not start a second load-more while one is running.
     */
    private boolean isLoading;

    private int mClickItemAction;

    /**
     * The request in flight, kept so that a newer search can cancel it.
     */
    private Controller mSearchController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        // Type defaults to 0 and the tap action defaults to opening the user space when the extras
        // are missing.
        mType = getIntent().getIntExtra(SEARCH_TYPE, 0);
        mClickItemAction = getIntent().getIntExtra(CLICK_ITEM_ACTION, CLICK_ITEM_ACTION_SPACE);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);

        mFootView = mLayoutInflater.inflate(R.layout.search_user_list_item_foot, null);
        mFootTextView = (TextView) mFootView.findViewById(R.id.search_in_yourpet);
        mFootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                SearchUserActivity.launch(getActivity(), mKeyWord, mClickItemAction);
            }
        });
        // The load-more indicator sits above the wider-search footer; both are added before
        // setAdapter, which older ListView versions require.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mSearchResultListView.addFooterView(mFootView);
        mSearchResultListView.setAdapter(mUsersRecyclerAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    // parent's adapter is the ListView wrapper that includes the footers, and it
                    // returns null for footer rows, so the null check below skips footer taps,
                    // which have their own click handler.
                    UserBean user = (UserBean) parent.getAdapter().getItem(position);
                    if (user != null) {
                        if (mClickItemAction == CLICK_ITEM_ACTION_SPACE) {
                            UserSpaceActivity.launch(getActivity(), user.uid, user);
                        } else if (mClickItemAction == CLICK_ITEM_ACTION_CHAT) {
                            UserMessageActivity.launch(getActivity(), user);
                        }
                    }
                }
            }
        });
        mSearchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every non-empty edit starts a new search at page 1. Clearing the text only
                // relabels the button and hides the loading view, so the previous results stay in
                // the list.
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    search(keyword);
                }
            }
        });
        mSearchOrCancleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The button's current label decides the action: with that label it searches the
                // typed text and hides the keyboard; otherwise it clears the box.
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                } else {
                    String keyword = mSearchEditView.getText().toString().trim();
                    // With an empty box the screen closes; the lines after it still clear the
                    // text, which fires afterTextChanged with an empty keyword.
                    if (TextUtils.isEmpty(keyword)) {
                        finish();
                    }
                    mSearchEditView.setText("");
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        });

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
        // The attacher starts loading the next page earlier on Wi-Fi (offset 5) than on other
        // networks (offset 2).
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);

        // Registered here and unregistered in finish() and onDestroy(), so the onEventMainThread
        // handlers below receive events only while the screen is open.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Hides the keyboard as the screen closes so it does not stay open over the previous
        // screen.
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
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onBack();
            }
        });
    }

    /**
     * The footer span starts at footText.length(), so only the keyword is colored; with a
     * 7-character prefix and keyword "cat", characters 7 to 10 are colored.
     */
    private void search(String keyword) {
        mKeyWord = keyword;
        searchData();
        String footText = "在网络上搜索：";
        SpannableString span = new SpannableString(footText + keyword);
        // 设置颜色
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#507daf")), footText.length(), footText.length() + mKeyWord.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mFootTextView.setText(span);
    }

    public void searchData() {
        // Resetting to page 1 makes onStart clear the list and makes the result callbacks replace
        // it rather than append.
        mPageNextNo = 1;
        searchDataImpl();
    }

    private void searchMoreData() {
        // Requests whatever page onNext last advanced mPageNextNo to; after an error the same page
        // is requested again.
        searchDataImpl();
    }

    private void searchDataImpl() {
        if (mSearchController != null) {
            // Cancelling the older request stops results for a stale keyword from mixing into the
            // new list.
            mSearchController.cancelController();
        }
        mSearchController = UserController.getInstance().searchUserByKeyword(getLoginAccount(), mKeyWord, mType, mPageNextNo, mPageSize, mGetUserByUserNameBeanListener);
    }

    /**
     * The shared callback for first-page and later-page requests; every branch depends on
     * mPageNextNo being read before onNext increments it.
     */
    private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {

        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            // The first page shows the full-screen loading state and empties both the list and the
            // adapter; later pages show only the footer indicator.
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
            mLoadingView.setLoading(false);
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
                    // Network pages are appended as they come, with no duplicate check.
                    mUserBeans.addAll(result.users);
                }
                if (result.users != null && !result.users.isEmpty()) {
                    // result.count is the total the server reports: with count 45 and 20 per page,
                    // the list reaches 20 and then 40 (more pages), then 45, where loading stops.
                    if (mUserBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    // An empty page also ends paging, even if count promised more.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            mUsersRecyclerAdapter.setData(mUserBeans);
            mLoadMoreView.noMoreText();
            mLoadingView.setLoading(false);
            // Advancing here, after any result, means the next searchMoreData() asks for the
            // following page.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // A first-page failure replaces the list area with the error; a later-page failure
            // keeps the list and shows a toast.
            if (mPageNextNo <= 1) {
                mLoadingView.setLoadFailVisible(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
            mLoadMoreView.noMoreText();
            // Load-more stays enabled and the page number stays the same, so scrolling again
            // retries the failed page.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    /**
     * Caches a row's views so getView does not look them up again; the uid text goes into the view
     * with id location.
     */
    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView name;
        public TextView uid;

        public UserViewHolder(View view) {
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            uid = (TextView) view.findViewById(R.id.location);
        }
    }

    private class UsersRecyclerAdapter extends BaseAdapter {
        private List<UserBean> mAdapterUserBean;
        /**
         * Tapping an avatar always opens the user space, whatever mClickItemAction is; getView
         * stores the row's user in the avatar's tag.
         */
        private OnClickListener iconOnClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                UserBean user = (UserBean) v.getTag();
                UserSpaceActivity.launch(getActivity(), user.uid, user);
            }
        };

        /**
         * The adapter keeps its own list copy, so changes to mUserBeans do not show until the next
         * setData. The UserBean objects are shared, which lets the event handlers change a user
         * and only call notifyDataSetChanged. A null list gives an empty adapter.
         */
        public void setData(List<UserBean> user) {
            if (user == null) {
                mAdapterUserBean = new ArrayList<UserBean>();
            } else {
                mAdapterUserBean = new ArrayList<UserBean>(user);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first setData the list is null, so the count is 0.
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

        /**
         * Reuses convertView and its holder when the ListView passes one, otherwise inflates a row
         * and attaches a new holder as its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            UserBean user = getItem(position);

            holder.icon.setTag(user);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            holder.icon.setOnClickListener(iconOnClickListener);

            String name = user.nickName;
            SpannableString nameSpan = new SpannableString(name);
            // Only the first, case-sensitive match is colored: name "Tom cat" with keyword "cat"
            // gives index 4 and colors characters 4 to 7.
            int indexName = name.indexOf(mKeyWord);
            if (indexName != -1) {
                int firstIndex = indexName - 0;
                nameSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), firstIndex, firstIndex + mKeyWord.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.name.setText(nameSpan);

            ViewUtils.setRightDrawable(holder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);

            String uid = user.uid + "";
            SpannableString uidSpan = new SpannableString("ID号:" + uid);
            int length = "ID号:".length();
            // The match is searched in the bare uid but colored in the prefixed text, so the
            // prefix length is added: uid 12345 with keyword "23" gives index 1, and after the
            // 4-character prefix characters 5 to 7 are colored.
            int indexUid = uid.indexOf(mKeyWord);
            if (indexUid != -1) {
                int firstIndex = indexUid - 0;
                uidSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), firstIndex + length, firstIndex + length
                        + mKeyWord.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.uid.setText(uidSpan);
            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same onBack() as the title bar and is always
        // consumed.
        return keyCode == KeyEvent.KEYCODE_BACK ? onBack() : super.onKeyDown(keyCode, event);
    }

    /**
     * A visible loading view means a search is on screen, so the first back press clears it and
     * empties the box, and a second press closes the screen.
     */
    private boolean onBack() {
        if (mLoadingView.getVisibility() == View.GONE) {
            finish();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mSearchEditView.setText("");
        }
        return true;
    }

    /**
     * Matches by uid and changes the shared UserBean objects, which the adapter's copy also refers
     * to, so refreshing is enough to redraw them.
     */
    public void onEventMainThread(AttentionEvent event) {
        for (UserBean sb : mUserBeans) {
            if (sb.uid == event.user.uid) {
                sb.setAttention(true);
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(UnAttentionEvent event) {
        for (UserBean sb : mUserBeans) {
            if (sb.uid == event.user.uid) {
                sb.setAttention(false);
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the new nickname and note onto every listed user with the same uid, so the name shown
     * in the rows follows the change.
     */
    public void onEventMainThread(UserNoteEvent event) {
        for (UserBean sb : mUserBeans) {
            if (sb.uid == event.user.uid) {
                sb.nickName = event.user.nickName;
                sb.note = event.user.note;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }
}
