/*
 * Lets the user search for another user by keyword and pick one as the target of a forwarded
 * message, then returns that user and the message id to the caller. Typed text goes to search,
 * which resets paging and asks UserController for a page. The shared listener fills mUserBeans,
 * hands a copy to the adapter, and turns paging on or off. Mugen calls searchMoreData for later
 * pages while isLoading is false. Tapping a row asks for confirmation and then finishes with
 * RESULT_OK, and event-bus callbacks keep the listed users' attention flags and names current.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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

public class ForwardMessageSearchUserByTypeActivity extends PetstarActivity {
    /**
     * Only results for this request code are relayed back to the caller in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_USER = 2448;
    private static final String SEARCH_TYPE = "type";
    private TitleBar mTitleBar;
    private EditText mSearchEditView;
    private ListView mSearchResultListView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private TextView mSearchOrCancleView;
    private LayoutInflater mLayoutInflater;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * True from a request's onStart until its onCacheComplete, onNext or onError. Mugen reads it
     * through isLoading() so it does not ask for another page while one is pending.
     */
    private boolean isLoading;
    /**
     * Holds the results gathered across pages for the current keyword. The adapter gets copies of
     * the list, but the UserBean objects are shared, so the event handlers can edit them in place.
     */
    private final List<UserBean> mUserBeans = new ArrayList<>();
    /**
     * The current keyword, used both for the request and for highlighting matches in each row.
     */
    private String mKeyWord = "";
    private int mType;
    private long mMessageModelId;
    private String mMessagePreview;
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    /**
     * The page to request next, starting at 1. searchData resets it and onNext is the only place
     * it advances; the listener treats any value of 1 or less as a fresh search.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    private Controller mSearchController;

    public static void launchForResult(Fragment fragment, int requestCode,
            int type, long messageModelId, String messagePreview) {
        // A detached fragment has no activity to build the intent from, so nothing is launched.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        // These extra keys are the ones onCreate reads back.
        Intent intent = new Intent(fragment.getActivity(), ForwardMessageSearchUserByTypeActivity.class)
        .putExtra("type", type)
        .putExtra("messageModelId", messageModelId)
        .putExtra("messagePreview", messagePreview);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        
        // Missing extras fall back to type 0 and message id -1.
        mType = getIntent().getIntExtra("type", 0);
        mMessageModelId = getIntent().getLongExtra("messageModelId", -1);
        mMessagePreview = getIntent().getStringExtra("messagePreview");

        initTitleBar();

        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);

        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        // The footer is added before setAdapter, which older Android versions require for footers.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mSearchResultListView.setAdapter(mUsersRecyclerAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Once a footer exists, parent.getAdapter() is the list's wrapping adapter, so its
                // count includes the footer row.
                if(position < 0 || position >= parent.getAdapter().getCount()) {
                    return;
                }
                final UserBean userBean = (UserBean)parent.getAdapter().getItem(position);
                // The footer row carries no data, so tapping it yields null and is ignored.
                if(userBean != null) {
                    getDialogModule().showTwoButtonDialog(
                            "发送到 "+userBean.getDisplayName(), 
                            mMessagePreview, 
                            "发送", 
                            "取消", new MaterialDialog.SingleButtonCallback() {
                                
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                                    // Runs for the send button. The result carries the chosen user
                                    // and the message id passed in at launch, so the caller can
                                    // tell which message to forward.
                                    Intent intent = new Intent();
                                    intent.putExtra("user", userBean);
                                    intent.putExtra("messageModelId", mMessageModelId);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }, null);
                }
            }
        });

        mSearchEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every non-empty change starts a new search at once, with no delay. Text that is
                // only whitespace counts as empty: it shows the cancel label and hides the loading
                // view instead.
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
                // The button's current text decides its role. With the search label, it runs the
                // typed keyword and hides the keyboard.
                if(mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                }else{
                    // Otherwise it acts as cancel: with an empty box it closes the screen, and in
                    // every case it clears the text and hides the loading view.
                    String keyword = mSearchEditView.getText().toString().trim();
                    if(TextUtils.isEmpty(keyword))
                        finish();
                    mSearchEditView.setText("");
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        });
        // Mugen watches the list's scrolling, calls onLoadMore to fetch the next page, and checks
        // isLoading to avoid overlapping requests.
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
        // A larger offset is used on Wi-Fi than on other connections.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);

        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * Unregistering here, as well as in onDestroy, stops the event callbacks below as soon as the
     * screen starts closing, whichever path closes it.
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relays a user chosen in a screen started with REQUEST_CODE_CHOICE_USER straight back to
        // this screen's caller, using the same extras as a row tap.
        if(requestCode == REQUEST_CODE_CHOICE_USER
                && resultCode == Activity.RESULT_OK
                && data != null) {
            final UserBean user = (UserBean) data.getSerializableExtra("user");
            long messageModelId = data.getLongExtra("messageModelId", -1);
            if(user != null) {
                Intent intent = new Intent();
                intent.putExtra("user", user);
                intent.putExtra("messageModelId", messageModelId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
    
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("搜索");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The title bar's back arrow behaves the same as the back key.
                onBack();
            }

        });
    }

    /**
     * Stores the keyword before searching because both the request and the row highlighting read
     * mKeyWord.
     */
    private void search(String keyword) {
        mKeyWord = keyword;
        searchData();
    }

    public void searchData() {
        // Resetting to page 1 makes the listener clear the old results and show the full loading
        // state.
        mPageNextNo = 1;
        searchDataImpl();
    }

    private void searchMoreData() {
        // Keeps mPageNextNo as is, so the request asks for the page after the last one received.
        searchDataImpl();
    }

    private void searchDataImpl() {
        // Any earlier controller is cancelled before the new one replaces it, so a new keyword or
        // page supersedes a pending request.
        if (mSearchController != null) {
            mSearchController.cancelController();
        }
        mSearchController = UserController.getInstance().searchUserByKeyword(getLoginAccount(), mKeyWord, mType, mPageNextNo, mPageSize, mGetUserByUserNameBeanListener);
    }

    /**
     * Shared by first-page and later-page requests; each callback tells them apart by checking
     * mPageNextNo <= 1.
     */
    private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {

        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            // A fresh search empties the list and shows the loading text. A later page keeps the
            // list and shows the footer's loading text instead.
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
        public void onCacheComplete(Controller controller, UserListBean result, Object... formerResult) {
            // For cached results, users already listed (by equals) are skipped and paging is
            // turned off. mPageNextNo is not advanced, so the next request still asks for the same
            // page.
            if(mPageNextNo <= 1) {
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
        public void onNext(Controller controller, UserListBean result, Object... formerResult) {
            // A first page replaces whatever is listed, including rows added from the cache by
            // onCacheComplete.
            if(mPageNextNo <= 1) {
                mUserBeans.clear();
                mLoadingView.setLoading(false);
            }
            if (result != null) {
                if (result.users != null && !result.users.isEmpty()) {
                    mUserBeans.addAll(result.users);
                }
                if (result.users == null || result.users.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    // Paging stays on while fewer users are held than result.count. Example: with
                    // count 45 and pages of 20, the first two pages give 20 and then 40 users,
                    // both below 45, so load-more stays on; the third page brings 45 and turns it
                    // off.
                    if (mUserBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
            }
            mUsersRecyclerAdapter.setData(mUserBeans);
            mLoadMoreView.noMoreText();
            mLoadingView.setLoading(false);
            // Advances even when result is null, so the following load asks for the next page
            // number.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // A failed first page shows the error in the loading view. A failed later page only
            // shows a toast and keeps the rows already listed.
            if(mPageNextNo <= 1) {
                mLoadingView.setLoadFailVisible(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
            mLoadMoreView.noMoreText();
            // Paging is turned back on so further scrolling can try again.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back key is always consumed here, since onBack returns true.
            return onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean onBack() {
        // While the loading view is visible, back clears the text and hides it instead of closing;
        // otherwise it closes the screen.
        if (mLoadingView.getVisibility() == View.GONE) {
            finish();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mSearchEditView.setText("");
        }
        return true;
    }

    /**
     * Called by the common event bus on the main thread after registration in onCreate. It sets
     * attention on every listed user with the event's uid and redraws the rows.
     */
    public void onEventMainThread(AttentionEvent event) {
        for (UserBean user : mUserBeans) {
            if (user.uid == event.user.uid) {
                user.setAttention(true);
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by uid as above, but clears the attention flag.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        for (UserBean user : mUserBeans) {
            if (user.uid == event.user.uid) {
                user.setAttention(false);
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the edited nickname and note onto matching listed users so the rows show the new
     * values.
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

    /**
     * Holds a row's views so getView looks them up only once per inflated row. The uid text goes
     * into the view with id location.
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
         * Copies the list, so later changes to mUserBeans do not show until setData is called
         * again; null gives an empty list.
         */
        public void setData(List<UserBean> user) {
            if (user == null) {
                mAdapterUserBean = new ArrayList<>();
            } else {
                mAdapterUserBean = new ArrayList<>(user);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero before the first setData call.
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
            UserViewHolder holder = null;
            if (convertView == null) {
                // The holder is stored as the row's tag so recycled rows can reuse it.
                convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            final UserBean bean = getItem(position);
            // The bean is kept on the avatar view so the shared click listener knows which user to
            // open.
            holder.icon.setTag(bean);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.icon)), 
                    bean.isAuthFlag(),
                    bean.isAuthFlagSpecial());
            holder.icon.setOnClickListener(iconOnClickListener);
            String name = bean.nickName;
            SpannableString nameString = new SpannableString(name);
            // Highlights the first match of the keyword in the nickname. Example: name Lucky and
            // keyword uc give index 1 and a span over characters 1 to 3.
            int indexName = name.indexOf(mKeyWord);
            if (indexName != -1) {
                nameString.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), indexName, indexName + mKeyWord.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            holder.name.setText(nameString);
            ViewUtils.setRightDrawable(holder.name, 
                    bean.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            String uid = bean.uid + "";
            String uidStr = "ID号:" + uid;
            SpannableString uidString = new SpannableString(uidStr);
            // ID数字在文本中的起始位置
            int v = "ID号:".length();
            // The match is found in the bare uid and then shifted by the prefix length. Example:
            // uid 12345 and keyword 23 give index 1, and with the 4-character prefix the span
            // covers characters 5 to 7 of the label.
            int indexInt = uid.indexOf(mKeyWord);
            if (indexInt != -1)
                uidString.setSpan(new ForegroundColorSpan(Color.parseColor("#fe6d4e")), indexInt + v, indexInt + v
                        + mKeyWord.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.uid.setText(uidString);
            return convertView;
        }
        
        /**
         * One listener serves every row's avatar and opens that user's space page.
         */
        private OnClickListener iconOnClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                UserBean user = (UserBean) v.getTag();
                UserSpaceActivity.launch(getActivity(), user.uid, user);
            }
        };
    }
}
