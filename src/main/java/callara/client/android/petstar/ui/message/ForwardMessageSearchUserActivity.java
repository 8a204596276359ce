/*
 * Lets the user search for other users by keyword and pick one as the target for forwarding a
 * message, returning that user and the message id to the caller as the activity result. Callers
 * start it through the launchForResult helpers, which pass the message id, a preview text and an
 * optional keyword in the intent. A search resets the page counter and asks UserController for one
 * page; the shared listener fills mUserBeans, hands a copy to the adapter and advances
 * mPageNextNo, while Mugen calls searchMoreData for later pages as the list scrolls. Tapping a row
 * opens a confirm dialog whose send button sets the result and finishes.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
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

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 消息转发搜索用户界面
 */
public class ForwardMessageSearchUserActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private EditText mSearchEditView;
    /**
     * Its text doubles as state: "搜索" means a search is pending and the click runs it, anything
     * else means the click clears the field or closes the screen.
     */
    private TextView mSearchOrCancleView;
    private ListView mSearchResultListView;
    
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private LayoutInflater mLayoutInflater;

    /**
     * Set in onStart and cleared by each terminal callback; Mugen reads it through isLoading() so
     * it does not request another page while one is in flight.
     */
    private boolean isLoading;
    private BaseAttacher mLoadMoreAttacher;
 
    /**
     * Master list of users for the current keyword across all loaded pages; the adapter only sees
     * copies of it.
     */
    private final List<UserBean> mUserBeans = new ArrayList<UserBean>();
    
    private String mKeyWord = "";
    
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    
    /**
     * Page number the next request asks for; 1 means a fresh search, and onNext increments it
     * after each delivered page.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    private Controller mSearchController;
    
    private long mMessageModelId;
    private String mMessagePreview;

    /**
     * Does nothing when activity is null; the result comes back to that activity's
     * onActivityResult with requestCode.
     */
    public static void launchForResult(Activity activity, int requestCode,
            long messageModelId, String messagePreview) {
        if (activity != null) {
            Intent intent = new Intent(activity, ForwardMessageSearchUserActivity.class).putExtra(
                    "messageModelId", messageModelId).putExtra("messagePreview", messagePreview);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same as the overload above, but the keyword is also put in the intent, so onPostCreate
     * starts a search for it right away.
     */
    public static void launchForResult(Activity activity, int requestCode, String keyWord,
            long messageModelId, String messagePreview) {
        if (activity != null) {
            Intent intent = new Intent(activity, ForwardMessageSearchUserActivity.class).putExtra(
                    "messageModelId", messageModelId).putExtra("messagePreview", messagePreview);
            intent.putExtra("keyWord", keyWord);
            activity.startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Starts through the fragment, so the result is delivered to the fragment rather than its host
     * activity; nothing happens if the fragment is not attached.
     */
    public static void launchForResult(Fragment fragment, int requestCode,
            long messageModelId, String messagePreview) {
        if (fragment != null && fragment.getActivity() != null) {
            Intent intent = new Intent(fragment.getActivity(), ForwardMessageSearchUserActivity.class).putExtra(
                    "messageModelId", messageModelId).putExtra("messagePreview", messagePreview);
            fragment.startActivityForResult(intent, requestCode);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_search);

        mKeyWord = getIntent().getStringExtra("keyWord");
        // -1 stands for a missing id; it is echoed back unchanged in the result.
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
        // The footer must be added before setAdapter; the list then wraps the adapter with this
        // footer row.
        mSearchResultListView.addFooterView(mLoadMoreView);
        mSearchResultListView.setAdapter(mUsersRecyclerAdapter);

        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((position >= 0) || (position < parent.getAdapter().getCount())) {
                    final UserBean user = (UserBean) parent.getAdapter().getItem(position);
                    if (user != null) {
                        // The footer row yields a null item, so this null check keeps a click on
                        // it from opening the dialog.
                        getDialogModule().showTwoButtonDialog("发送到 "+user.getDisplayName(), 
                        		mMessagePreview, "发送", "取消", new MaterialDialog.SingleButtonCallback(){
									@Override
									public void onClick(
											@NonNull MaterialDialog dialog,
											@NonNull DialogAction which) {
										// The chosen user and the message id go back together so
										// the caller can tell which message to forward to whom.
										Intent result=new Intent();
										result.putExtra("user", user);
				                        result.putExtra("messageModelId", mMessageModelId);
				                        setResult(RESULT_OK, result);
				                        finish();
									}
                        		}, null);
                    }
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
                // Only trimmed text counts, so a field holding only spaces turns the button back
                // to cancel and hides the results view.
                String keyword = s.toString().trim();
                if (!keyword.isEmpty()) {
                    mSearchOrCancleView.setText("搜索");
                }else{
                    mSearchOrCancleView.setText("取消");
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        });

        mSearchOrCancleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if(mSearchOrCancleView.getText().toString().equals("搜索")){
                    KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                }else{
                    mLoadingView.setVisibility(View.GONE);
                    String keyword = mSearchEditView.getText().toString().trim();
                    // A click on cancel with an already empty field closes the screen; otherwise
                    // it only clears the text, which the text watcher then reflects.
                    if (TextUtils.isEmpty(keyword)) {
                        finish();
                    }
                    mSearchEditView.setText("");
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
        // Load more is triggered earlier on Wi-Fi (offset 5) than on other networks (offset 2).
        int offsetLoading = NetworkUtils.isWifiConnected(getContext()) ? 5 : 2;
        mLoadMoreAttacher.setLoadMoreOffset(offsetLoading);

    }
    
    /**
     * Runs after the views from onCreate exist, so an initial keyword from the intent can fill the
     * field and start the first page.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        
        if (!TextUtils.isEmpty(mKeyWord)) {
            search(mKeyWord);
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // Hides the soft keyboard as the screen closes, whichever path calls finish.
        KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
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
     * Puts the keyword into the field with the cursor at its end; setting the text fires the
     * watcher, and the button text is then set to cancel so a second click does not repeat the
     * search.
     */
    private void search(String keyword) {
        mKeyWord = keyword;
        mSearchEditView.setText(keyword);
        mSearchEditView.setSelection(keyword.length());
        mSearchOrCancleView.setText("取消");
        searchData();
    }
    
    /**
     * Resets paging to page 1 so onStart clears the old results before the new ones arrive.
     */
    public void searchData() {
        mPageNextNo = 1;
        searchDataImpl();
    }

    /**
     * Keeps mPageNextNo as advanced by the last onNext, so it asks for the next page of the same
     * keyword.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    /**
     * Cancels any request still held before issuing one for mKeyWord and mPageNextNo with a page
     * size of 20.
     */
    private void searchDataImpl() {
        if (mSearchController != null) {
            mSearchController.cancelController();
        }
        mSearchController = UserController.getInstance().searchUserByKeyword(getLoginAccount(), 
                mKeyWord, 0, mPageNextNo, mPageSize, mGetUserByUserNameBeanListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Two-step back: while the results view is shown, back hides it and clears the field; only
     * when it is already hidden does back close the screen. Always returns true so the key is
     * consumed here.
     */
    private boolean onBack() {
        if (mLoadingView.getVisibility() == View.GONE) {
            finish();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mSearchOrCancleView.setText("取消");
            mSearchEditView.setText("");
        }
        return true;
    }

    /**
     * Each callback branches on mPageNextNo: at 1 or below it treats the response as a fresh
     * search, otherwise as an appended page.
     */
    private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            // A first page clears the list and shows the full-screen loading state; later pages
            // only show the footer's loading text.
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

        // Cached users are merged skipping ones already in the list, as judged by UserBean
        // equality, and load more is switched off for this delivery.
        @Override
        public void onCacheComplete(Controller controller, UserListBean result, Object... values) {
            if (mPageNextNo <= 1) {
                mUserBeans.clear();
            }
            if ((result.users != null) && (!result.users.isEmpty())) {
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
        public void onNext(Controller controller, UserListBean result, Object... values) {
            // onNext does not de-duplicate, so a first page clears the list here before appending.
            if (mPageNextNo <= 1) {
                mUserBeans.clear();
                mLoadingView.setLoading(false);
            }
            if (result != null) {
                if (result.users != null && !result.users.isEmpty()) {
                    mUserBeans.addAll(result.users);
                }
                if (result.users != null && !result.users.isEmpty()) {
                    // Example: with count 45 and 20 per page, after page 2 the list holds 40
                    // users, so load more stays on; after page 3 it holds 45 and 45 >= 45 turns it
                    // off. An empty page also turns it off.
                    if (mUserBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            mUsersRecyclerAdapter.setData(mUserBeans);
            mLoadMoreView.noMoreText();
            if (mUserBeans.isEmpty()) {
                mLoadingView.setNoDataVisible("没有查找到相关用户");
            }
            // Advanced after each successful delivery, so the next searchMoreData asks for the
            // following page.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // A failed first page replaces the list with a failure view; a failed later page keeps
            // the list and shows a toast.
            if (mPageNextNo <= 1) {
                mLoadingView.setLoadFailVisible(error.getDetail());
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
            mLoadMoreView.noMoreText();
            // Load more stays enabled and mPageNextNo was not advanced, so the next scroll retries
            // the same page.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };

    private class UsersRecyclerAdapter extends BaseAdapter {

        private List<UserBean> mAdapterUserBean;

        /**
         * Copies the list, so later changes to mUserBeans reach the rows only on the next setData;
         * null becomes an empty list.
         */
        public void setData(List<UserBean> user) {
            if (user == null) {
                mAdapterUserBean = new ArrayList<UserBean>();
            } else {
                mAdapterUserBean = new ArrayList<UserBean>(user);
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

        /**
         * Reuses a recycled row's holder from its tag, so findViewById runs once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
                viewHolder = new UserViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (UserViewHolder) convertView.getTag();
            }
            UserBean user = getItem(position);
            // The avatar uses the 160 WebP variant of the user's icon URL plus the two auth flags
            // for the badge.
            viewHolder.icon.setImageURI(
                    UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            viewHolder.name.setText(user.nickName);
            // Gender chooses the drawable after the nickname: the boy icon when isBoy is true, the
            // girl icon otherwise.
            ViewUtils.setRightDrawable(viewHolder.name, user.isBoy()?R.drawable.icon_space_boy:R.drawable.icon_space_girl);
            // The field named location shows the user's uid with an "ID号:" prefix.
            viewHolder.location.setText("ID号:" + user.uid);
            return convertView;
        }
    }

    /**
     * Holds a row's avatar, nickname and ID views so getView can bind data without looking them up
     * again.
     */
    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView name;
        public TextView location;

        public UserViewHolder(View view) {
            this.icon = (UserAvatarView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.nickname);
            this.location = (TextView) view.findViewById(R.id.location);
        }
    }

}
