/*
 * Runs a paged user search by keyword and lists the results, opening a message screen on row click
 * and the user's space on avatar click. launch passes the keyword, and onPostCreate hands it to
 * search, which fills the edit box and calls searchData to request page 1. Every request goes
 * through searchDataImpl with the stored keyword, the next page number and a page size of 20. One
 * shared listener decides from mPageNextNo whether a response replaces or extends the list.
 * Scrolling near the end makes Mugen call searchMoreData for the next page. Common event bus
 * events update the attention flag, nickname and note of listed users; the activity registers in
 * onCreate and unregisters in onDestroy.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class SearchHttpAttentionUserActivity extends PetstarActivity {
	/**
	 * Intent extra key for the initial keyword, written by launch and read in onPostCreate.
	 */
	private static final String KEYWORD = "keyword";

	/**
	 * 发起搜索
	 * 
	 * @param activity
	 * @param keyWord
	 */
	public static void launch(Activity activity,String keyWord ) {
		// activity is dereferenced here, so a null activity throws.
		Intent intent = new Intent(activity, SearchHttpAttentionUserActivity.class).putExtra(KEYWORD, keyWord);
		activity.startActivity(intent);
	}

	private LayoutInflater mLayoutInflater;

	/**
	 * Rows backing the adapter; cleared when page 1 arrives and appended for later pages.
	 */
	private List<UserBean> mUserBeans = new ArrayList<>();
	/**
	 * Set only in search, so load-more pages keep the last searched keyword even if the edit box
	 * text has changed since.
	 */
	private String mKeyWord = "";
	private UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
	private EditText mSearchEditView;
	private ListView mSearchResultListView;
	private LoadMoreView mLoadMoreView;
	private BaseAttacher mLoadMoreAttacher;
	private LoadingView mLoadingView;
	private TextView mSearchOrCancleView;
	private TitleBar mTitleBar;
	/**
	 * True from onStart until onNext or onError; Mugen reads it through isLoading() so a new page
	 * is not requested while one is in flight.
	 */
	private boolean isLoading;
	/**
	 * Page number of the next request, starting at 1. searchData resets it to 1 and each
	 * successful response adds one, so after the first page it is 2 and the next load-more asks
	 * for page 2.
	 */
	private int mPageNextNo = 1;
	private final int mPageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);
		initTitleBar();
		mLayoutInflater = LayoutInflater.from(this);
		mLoadingView = (LoadingView) findViewById(R.id.loadingView);
		mLoadMoreView = new LoadMoreView(getActivity());
		mLoadMoreView.setVisibility(View.GONE);
		findViewById(R.id.search_layout).setVisibility(View.GONE);
		mSearchEditView = (EditText) findViewById(R.id.search_edit);
		mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
		mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
		mSearchResultListView.setAdapter(mUsersRecyclerAdapter);
		mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position >= 0 || position < parent.getAdapter().getCount()) {
					UserBean userBean = (UserBean) parent.getAdapter().getItem(position);
					if (userBean != null) {
						UserMessageActivity.launch(getActivity(), userBean);
					}
				}

			}
		});
		mSearchEditView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String keyword = editable.toString().trim();
				// A blank trimmed text shows the cancel label and hides the loading view; any
				// other text shows the search label.
				if (keyword.isEmpty()) {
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
				// The action is chosen by comparing the label text, so this string must match the
				// one set in afterTextChanged.
				if (mSearchOrCancleView.getText().toString().equals("搜索")) {
					String keyword = mSearchEditView.getText().toString().trim();
					search(keyword);
					KeyBoardUtils.hideSoftInput(getActivity(), mSearchEditView);
				} else {
					// Clearing the text fires afterTextChanged, which sets the cancel label again.
					mSearchEditView.setText("");
					mLoadingView.setVisibility(View.GONE);
				}
			}
		});
		// Mugen calls onLoadMore as the list nears its end and checks isLoading first.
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

		// A larger load-more offset is used on Wi-Fi (5) than on other connections (2).
		mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
		// Registration lets the onEventMainThread methods below receive attention and note events.
		EventBusUtil.getInstance().getCommonEventBus().register(this);

	}

	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		String keyWord = getIntent().getStringExtra(KEYWORD);
		// The extra may be null; search turns null into an empty keyword.
		search(keyWord);
	}

	@Override
	public void finish() {
		super.finish();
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
		mTitleBar.setTitleView("搜索结果");
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				finish();
			}
		});
	}

	/**
	 * At callback time mPageNextNo still holds the page that was requested, so a value of 1 or
	 * less marks a first-page response.
	 */
	private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {
		@Override
		public void onStart(Controller controller) {
			isLoading = true;
			mLoadingView.setVisibility(View.VISIBLE);
			// A first page shows the full-screen loading state, while later pages show the footer
			// instead.
			if (mPageNextNo <= 1) {
				mLoadingView.setLoading(R.string.loading);
				mLoadMoreView.setVisibility(View.GONE);
			} else {
				mLoadMoreView.setVisibility(View.VISIBLE);
				mLoadMoreView.loadMoreText();
			}
		}

		@Override
		public void onNext(Controller controller, UserListBean result, Object... otherResult) {
			// A first-page response discards earlier results before adding the new ones.
			if (mPageNextNo <= 1) {
				mUserBeans.clear();
				mUsersRecyclerAdapter.notifyDataSetInvalidated();
				mLoadingView.setLoading(false);
			}
			if (result != null) {
				if (result.users != null && !result.users.isEmpty()) {
					mUserBeans.addAll(result.users);
					mUsersRecyclerAdapter.notifyDataSetChanged();
				}
				// An empty page stops load-more, as does reaching the server's total count;
				// otherwise load-more is enabled again. Example: with count 45, after two pages 40
				// < 45 keeps it on, and after a third page of 5 the list holds 45 and it turns
				// off.
				if (result.users == null || result.users.isEmpty()) {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				} else if (mUserBeans.size() >= result.count) {
					mLoadMoreAttacher.setLoadMoreEnabled(false);
				} else {
					mLoadMoreAttacher.setLoadMoreEnabled(true);
					mLoadMoreAttacher.start();
				}
			}
			// The footer switches to its no-more text after every response, whatever the count.
			mLoadMoreView.noMoreText();
			if (mUserBeans.isEmpty()) {
				mLoadingView.setNoDataButtonVisible("没有查找到相关用户");
			}
			// The page advances only on success, so after an error the next load-more asks for the
			// same page again.
			mPageNextNo++;
			isLoading = false;
		}

		@Override
		public void onError(Controller controller, ClientException exception) {
			if (mPageNextNo <= 1) {
				// Only a first-page failure replaces the list with the error state; later failures
				// keep the rows already shown.
				mLoadingView.setLoadFailVisible(exception.getDetail());
			}
			mLoadMoreView.noMoreText();
			// Load-more is re-enabled so further scrolling retries the failed page.
			mLoadMoreAttacher.setLoadMoreEnabled(true);
			isLoading = false;
		}
	};

	/**
	 * 搜索指定关键字
	 */
	private void search(String keyWord) {
		// A null keyword becomes empty so setSelection and the request get a real string.
		if (keyWord == null) {
			keyWord = "";
		}
		mKeyWord = keyWord;
		// setText fires afterTextChanged, which sets a label; the next line then forces the cancel
		// label whatever the keyword.
		mSearchEditView.setText(keyWord);
		mSearchEditView.setSelection(keyWord.length());
		mSearchOrCancleView.setText("取消");
		searchData();
	}

	/**
	 * 搜索初始化
	 */
	public void searchData() {
		// Resetting to 1 makes the listener treat the response as a fresh first page.
		mPageNextNo = 1;
		searchDataImpl();
	}

	/**
	 * 搜索加载更多
	 * 
	 */
	private void searchMoreData() {
		searchDataImpl();
	}

	/**
	 * 搜索数据的实现
	 * 
	 */
	private void searchDataImpl() {
		// Sends the current page number and page size 20 with the stored keyword, and all
		// responses go to the one shared listener.
		UserController.getInstance().searchUserByKeyword(getLoginAccount(), mKeyWord, 0, mPageNextNo, mPageSize, mGetUserByUserNameBeanListener);
	}

	private class UsersRecyclerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUserBeans.size();
		}

		@Override
		public UserBean getItem(int position) {
			return mUserBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder viewHolder;
			if (convertView == null) {
				// Rows are inflated without a parent, and the holder is stored in the tag so
				// recycled views skip the findViewById lookups.
				convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
				viewHolder = new UserViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (UserViewHolder) convertView.getTag();
			}
			UserBean user = mUserBeans.get(position);
			// The tag carries this row's user so the shared icon listener knows whom to open.
			viewHolder.icon.setTag(user);
			viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
			viewHolder.icon.setOnClickListener(iconOnClickListener);
			viewHolder.name.setText(user.nickName);
			ViewUtils.setRightDrawable(viewHolder.name, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
			viewHolder.location.setText("ID号:" + user.uid);
			return convertView;
		}

		/**
		 * One listener instance serves all rows and reads the user from the clicked view's tag.
		 */
		private OnClickListener iconOnClickListener = new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				UserBean user = (UserBean) v.getTag();
				UserSpaceActivity.launch(getActivity(), user.uid, user);
			}
		};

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
	 * Every listed entry with the event's uid is marked as followed, then the list is redrawn.
	 */
	public void onEventMainThread(AttentionEvent event) {
		for (UserBean userBean : mUserBeans) {
			if (userBean.uid == event.user.uid) {
				userBean.setAttention(true);
			}
		}
		mUsersRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the followed flag on each entry whose uid matches the event's user.
	 */
	public void onEventMainThread(UnAttentionEvent event) {
		for (UserBean userBean : mUserBeans) {
			if (userBean.uid == event.user.uid) {
				userBean.setAttention(false);
			}
		}
		mUsersRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the new nickname and note onto each entry with a matching uid so the rows show the
	 * updated name.
	 */
	public void onEventMainThread(UserNoteEvent event) {
		for (UserBean userBean : mUserBeans) {
			if (userBean.uid == event.user.uid) {
				userBean.nickName = event.user.nickName;
				userBean.note = event.user.note;
			}
		}
		mUsersRecyclerAdapter.notifyDataSetChanged();
	}
}
