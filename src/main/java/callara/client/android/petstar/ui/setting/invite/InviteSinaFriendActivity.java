/*
 * Shows the user's mutual Weibo contacts in two groups: those already registered on the app, who
 * can be followed, and those not yet registered, who can be invited through a Weibo post.
 * onPostCreate calls initAuth, which first checks the saved Weibo token and falls back to
 * interactive authorization. Either success stores the uid and token and goes through initData to
 * loadData, which syncs contacts and refills the two lists that the adapter reads directly.
 * Pull-to-refresh repeats the whole auth step, and follow events from the common event bus update
 * the registered list and redraw it.
 */
package callara.client.android.petstar.ui.setting.invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.InviteFriendsBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.OnCheckTokenListener;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class InviteSinaFriendActivity extends PetstarActivity {
	/**
	 * Intent extra key written by launch and read back in onCreate, so both use this one constant.
	 */
	private static final String INViTE_CODE = "inviteCode";

	/**
	 * Starts the screen with the invite code that later goes into each invite post; a null
	 * activity makes this a no-op.
	 */
	public static void launch(Activity activity, String inviteCode) {
		if (activity != null) {
			activity.startActivity(new Intent(activity, InviteSinaFriendActivity.class)
					.putExtra(INViTE_CODE, inviteCode));
		}
	}

	private LoadingView mLoadingView;
	private PullToRefreshView mPullToRefreshView;
	private ListView mRecyclerView;
	private TitleBar mTitleBar;
	private LayoutInflater mLayoutInflater;
	/**
	 * The adapter holds no data of its own and reads the two lists below, so every change to them
	 * must be followed by notifyDataSetChanged.
	 */
	private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
	/**
	 * Contacts already registered on the app, listed first under their own header; cleared and
	 * refilled on each successful sync.
	 */
	private final List<ContactUserBean> mInvitedUsersBeans = new ArrayList<ContactUserBean>();
	/**
	 * Contacts not yet registered, listed after the registered ones; cleared and refilled on each
	 * successful sync.
	 */
	private final List<ContactUserBean> mUnInviteUsersBeans = new ArrayList<ContactUserBean>();

	/**
	 * Only the most recent sync request is kept, for cancelling in finish and onDestroy; each new
	 * loadData call overwrites it.
	 */
	private Controller mLastController;
	private String mInviteCode;

	/**
	 * Set by whichever auth path succeeds, always before loadData sends it with the token.
	 */
	private String mSinaUid;
	private String mSinaToken;
	/**
	 * Holds "@" plus the name of the contact whose invite button was tapped last; set just before
	 * the share text is built.
	 */
	private String mSinaFriendName;
	/**
	 * Coin reward quoted in invite posts; it stays 20 until the task info request delivers a
	 * value.
	 */
	private int mCoinCount = 20;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Registered before initAuth and the invite buttons call getThirdShareModule.
		registerModule(ThirdShareModule.class);

		setContentView(R.layout.activity_invite_sina);

		mInviteCode = getIntent().getStringExtra(INViTE_CODE);

		initTitleBar();

		mLayoutInflater = LayoutInflater.from(this);

		mLoadingView = (LoadingView) findViewById(R.id.loadingView);
		mRecyclerView = (ListView) findViewById(R.id.users_recycler_view);
		mRecyclerView.setDividerHeight(0);
		// Opens the profile of a tapped registered contact.
		mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions outside the adapter's range.
				if (position < 0 || position >= parent.getAdapter().getCount()) {
					return;
				}
				ContactUserBean contactUser = ((UsersRecyclerAdapter)parent.getAdapter()).getItem(position);
				// Header rows map to null and unregistered contacts have no user, so only
				// registered contacts open a profile.
				if (contactUser != null && contactUser.user != null) {
					UserSpaceActivity.launch(getActivity(), contactUser.user.uid, contactUser.user);
				}
			}
		});
		mRecyclerView.setAdapter(mUsersRecyclerAdapter);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
		// Refresh reruns the token check, not only the sync, so an expired token is renewed before
		// the next load.
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initAuth();
			}
		});

		// Paired with the unregister calls in finish and onDestroy; the onEventMainThread methods
		// receive follow changes from this bus.
		EventBusUtil.getInstance().getCommonEventBus().register(this);
	}

	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		// Auth and the first load start here, once the views set up in onCreate exist.
		initAuth();
		// Runs alongside auth; the result only changes the coin count used in invite posts sent
		// after it arrives.
		ShopController.getInstance().getTaskInfo(getLoginAccount(), 5, new Listener<ScoreTaskBean>(){
			@Override
			public void onNext(Controller controller, ScoreTaskBean scoreTaskBean, Object... args) {
				super.onNext(controller, scoreTaskBean, args);
				mCoinCount = scoreTaskBean.coinCount;
			}
		});
	}

	private void initAuth(){
		// The saved token is tried first, and interactive authorization runs only when that check
		// fails.
		getThirdShareModule().checkWeiboTokenExpired(new OnCheckTokenListener(){

			@Override
			public void onComplete(String uid, String accessToken, long tokenDeadline) {
				mSinaUid = uid;
				mSinaToken = accessToken;
				initData();
			}

			@Override
			public void onFail() {
				getThirdShareModule().weiboAuth(new OnAuthListener(){

					@Override
					public void onComplete(String uid, String accessToken, long tokenDeadline) {
						mSinaUid = uid;
						mSinaToken = accessToken;
						initData();
					}

					@Override
					public void onFail() {
						// Without authorization there is nothing to show, so failure and cancel
						// both close the screen.
						ToastUtils.show(getContext(), "授权失败");
						finish();
					}

					@Override
					public void onCancel() {
						ToastUtils.show(getContext(), "授权失败");
						finish();
					}
				});
			}
		});
	}

	@Override
	public void finish() {
		// Auth failure and cancel also call finish, so the event bus unregistration and the sync
		// cancel run on every exit path through finish; onDestroy repeats both for a screen
		// destroyed without finish.
		super.finish();
		EventBusUtil.getInstance().getCommonEventBus().unregister(this);
		if (mLastController != null) {
			mLastController.cancelController();
		}
	}

	@Override
	protected void onDestroy() {
		EventBusUtil.getInstance().getCommonEventBus().unregister(this);
		if (mLastController != null) {
			mLastController.cancelController();
		}
		super.onDestroy();
	}

	/**
	 * Both auth callbacks and the retry button on the failure view enter loading through here.
	 */
	private void initData() {
		loadData();
	}

	private void loadData() {
		mLastController = UserController.getInstance().syncSinaContacts(getLoginAccount(), mSinaToken, mSinaUid,
				new Listener<InviteFriendsBean>() {
					@Override
					public void onStart(Controller controller) {
						// The loading state is shown on every sync start, including refreshes.
						mLoadingView.setLoading("正在载入中,请稍候...");
					}

					@Override
					public void onNext(Controller controller, InviteFriendsBean result, Object... args) {
						// Both lists are cleared before refilling, so a result missing a section
						// empties that section instead of keeping old rows.
						mInvitedUsersBeans.clear();
						mUnInviteUsersBeans.clear();
						if (result != null) {
							if(result.invited != null && !result.invited.isEmpty()){
								mInvitedUsersBeans.addAll(result.invited);
							}
							if(result.unInvite != null && !result.unInvite.isEmpty()){
								mUnInviteUsersBeans.addAll(result.unInvite);
							}
						}

						// Both sections empty shows the no-data message; otherwise the loading
						// view is hidden.
						if (mInvitedUsersBeans.isEmpty() && mUnInviteUsersBeans.isEmpty()) {
							mLoadingView.setNoDataVisible("您在微博没有双向关注的好友哦");
						} else {
							mLoadingView.setLoading(false);
						}
						mUsersRecyclerAdapter.notifyDataSetChanged();
						mPullToRefreshView.setRefreshComplete();
					}

					@Override
					public void onError(Controller controller, ClientException error) {
						// The full-screen failure view with retry appears only when nothing is
						// shown yet. Otherwise the old list stays, the loading state is cleared and a
						// toast is shown.
						if (mInvitedUsersBeans.isEmpty() && mUnInviteUsersBeans.isEmpty()) {
							mLoadingView.setLoadFailVisible(error.getDetail());
							mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
								@Override
								public void onClickFailView() {
									// Retry reuses the stored uid and token without checking
									// authorization again.
									initData();
								}
							});
						}else{
							mLoadingView.setLoading(false);
							ToastUtils.show(getContext(), error.getDetail());
						}
						// Ends the pull-to-refresh animation in both error branches.
						mPullToRefreshView.setRefreshFail();
					}
				});
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("邀请新浪微博好友");
		mTitleBar.setRightViewIsGone();
		// The back button goes through finish, so it runs the same unregister and cancel steps.
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				finish();
			}
		});
	}

	/**
	 * With registered contacts, rows run header, registered contacts, header, unregistered
	 * contacts; without them there are only unregistered contacts and no headers.
	 */
	private class UsersRecyclerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// For example, 3 registered and 2 unregistered give 3 + 2 + 2 = 7 rows; with 0
			// registered and 2 unregistered the count is just 2.
			return mInvitedUsersBeans.isEmpty() ? mUnInviteUsersBeans.size()
					: mInvitedUsersBeans.size() + mUnInviteUsersBeans.size() + 2;
		}

		// When invited users exist, the list has a group header before each section; headers map to null.
		@Override
		public ContactUserBean getItem(int position) {
			// Tracing 3 registered and 2 unregistered: position 0 and position 4 (3 + 1) are
			// headers and give null, positions 1 to 3 give registered items 0 to 2, and position 5
			// gives unregistered item 5 - 3 - 2 = 0.
			return mInvitedUsersBeans.isEmpty() ? mUnInviteUsersBeans.get(position)
					: (position == 0 || position == mInvitedUsersBeans.size() + 1) ? null
							: position <= mInvitedUsersBeans.size() ? mInvitedUsersBeans.get(position - 1)
									: mUnInviteUsersBeans.get(position - mInvitedUsersBeans.size() - 2);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two types, contact rows and header rows, so ListView recycles each kind only into
			// its own kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ContactUserBean user = getItem(position);
			// A null item means a header (type 1); any contact is type 0.
			return user == null ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// These must match the values getItemViewType returns.
			final int TYPE_USER = 0;
			final int TYPE_GROUP = 1;

			int type = getItemViewType(position);
			if (type == TYPE_USER) {
				final UserViewHolder holder;
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.invite_sina_user_list_item, null);
					holder = new UserViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (UserViewHolder) convertView.getTag();
				}

				final ContactUserBean contactUser = getItem(position);
				holder.contactUser = contactUser;

				// Re-enabled on every bind because a recycled row may have been disabled for a
				// followed contact.
				holder.invite.setEnabled(true);

				// A user means the contact is registered on the app; without one, the contact's
				// own Weibo name and icon are shown.
				if (contactUser.user != null) {
					holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(contactUser.user.icon)));
					holder.name.setText(contactUser.user.nickName);

					// Already followed or friends: the button is grey and disabled, and only
					// friends get the extra icon and wider padding.
					if (contactUser.user.isAttentionOrFriend()) {
						holder.invite.setCompoundDrawablePadding(0);
						if(contactUser.user.isFriend()){
							Drawable drawable = getResources().getDrawable(R.drawable.share_friend_avatar);
							holder.invite.setText("好友");
							holder.invite.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 12));
							holder.invite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						}else{
							holder.invite.setText("已关注");
							holder.invite.setCompoundDrawablePadding(0);
							holder.invite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						}
						holder.invite.setTextColor(getResources().getColor(R.color.c999999));
						holder.invite.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
						holder.invite.setEnabled(false);
					} else if(contactUser.user.uid > 0){
						Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
						holder.invite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						holder.invite.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
						holder.invite.setText("关注");
						holder.invite.setTextColor(getResources().getColor(R.color.vi));
						holder.invite.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
						holder.invite.setOnClickListener(new OnClickListener() {
							@Override
							public void onClickNotFast(View v) {
								// When InterceptUtils.interceptAvatar returns true, no follow
								// request is sent.
								if (!InterceptUtils.interceptAvatar()) {
									UserController.getInstance().addFriend(getLoginAccount(), contactUser.user, null);
								}
							}
						});
					}
				} else {

					// An empty icon string clears the image instead of parsing it.
					holder.icon.setImageURI(TextUtils.isEmpty(contactUser.icon) ? null : UriUtils.parseUri(contactUser.icon));
					holder.name.setText(contactUser.name);
					holder.invite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					holder.invite.setText("邀请");
					holder.invite.setTextColor(getResources().getColor(R.color.vi));
					holder.invite.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
					holder.invite.setOnClickListener(new OnClickListener() {
						@Override
						public void onClickNotFast(View v) {
							if (contactUser != null) {
								// The share text joins the invite code, the current coin count,
								// this mention and a share URL built for the Weibo source.
								mSinaFriendName = ("@" + contactUser.name);
								String shareurl = WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WEIBO);
								getThirdShareModule().shareToWeibo("下载注册有宠，输入邀请码" + mInviteCode + "获得" + mCoinCount
										+ "宠币，可兑换礼品 " + mSinaFriendName + WebUrlConfig.getShareFromUrl(shareurl,
												WebUrlConfig.SHARE_FROM_WEIBO), null, new ShareUtils.PlatformShareListener() {
													@Override
													public void onError(String platformName, Throwable t) {
														ToastUtils.show(getContext(), "邀请失败");
													}

													@Override
													public void onComplete(String platformName) {
														ToastUtils.show(getContext(), "邀请成功");
													}

													// Cancelling the share shows no message.
													@Override
													public void onCancel(String platformName) {

													}
												});
							}
						}
					});
				}
			} else if (type == TYPE_GROUP) {
				// Header rows reuse any recycled header view and only change its title.
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.list_group_item, null);
				}
				// Position 0 is always the first header, so any other header position is the
				// second one.
				if (position == 0) {
					((TextView) convertView.findViewById(R.id.title)).setText("已加入有宠的好友");
				} else {
					((TextView) convertView.findViewById(R.id.title)).setText("邀请好友加入有宠");
				}
			}

			return convertView;
		}
	}

	/**
	 * Created once per inflated contact row and stored as its tag; contactUser is replaced on each
	 * bind.
	 */
	private class UserViewHolder {
		public SimpleDraweeView icon;
		public TextView name;
		public TextView invite;
		public ContactUserBean contactUser;

		public UserViewHolder(View convertView) {
			icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
			name = (TextView) convertView.findViewById(R.id.name);
			invite = (TextView) convertView.findViewById(R.id.invite);
			// Caps the name width at the screen width minus 140dp, leaving that space for the rest
			// of the row.
			name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
		}

	}

	/**
	 * Marks the first registered contact whose uid matches as followed, then redraws; unregistered
	 * contacts are not searched.
	 */
	public void onEventMainThread(AttentionEvent event) {
		if (mInvitedUsersBeans != null) {
			for (ContactUserBean contact : mInvitedUsersBeans) {
				if (event.user.uid == contact.user.uid) {
					contact.user.setAttention(true);
					break;
				}
			}
		}
		mUsersRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Same search as the follow handler, but clears the followed state.
	 */
	public void onEventMainThread(UnAttentionEvent event) {
		if (mInvitedUsersBeans != null) {
			for (ContactUserBean contact : mInvitedUsersBeans) {
				if (event.user.uid == contact.user.uid) {
					contact.user.setAttention(false);
					break;
				}
			}
		}
		mUsersRecyclerAdapter.notifyDataSetChanged();
	}
}
