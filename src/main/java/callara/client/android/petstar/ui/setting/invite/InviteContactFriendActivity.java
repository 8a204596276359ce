/*
 * Shows the logged-in user's phone contacts in two groups and lets them follow contacts who
 * already have accounts or text an invite to those who do not. `initData` asks `UserController` to
 * sync the phone contacts and fills the invited and uninvited lists. `UsersRecyclerAdapter` then
 * shows those two lists as one list, with a header row before each group. Follow and unfollow
 * events from the common event bus update the follow flags in the invited list and redraw it. A
 * task-info request replaces the default coin count used in the invite text.
 */
package callara.client.android.petstar.ui.setting.invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

/**
 * The two contact lists, the adapter and the event-bus registration all belong to this activity
 * instance and live only while it is open.
 */
public class InviteContactFriendActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;

    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;

    private ListView mRecyclerView;

    /**
     * This is the contact sync currently running, if any. It is cancelled before a new sync
     * starts, and again in `finish` and `onDestroy`.
     */
    private Controller mLastController;
    /**
     * This is read once in `onCreate` and put into every SMS invite sent from this screen.
     */
    private String mInviteCode;
    /**
     * This is the coin amount quoted in the invite SMS. It stays at 20 until the task-info reply
     * arrives in `onPostCreate`.
     */
    private int mCoinCount = 20;

    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    /**
     * A null activity is ignored, so callers need no check of their own.
     */
    public static void launch(Activity activity) {
        if (activity == null) {
            return;
        }

        activity.startActivity(new Intent(activity, InviteContactFriendActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `ThirdShareModule` is registered here so that `getThirdShareModule()` in the
        // invite-button click has a module to send the SMS through.
        registerModule(ThirdShareModule.class);


        setContentView(R.layout.activity_invite_contact);
        initTitleBar();

        mInviteCode = getLoginAccount().getInviteCode();

        mLayoutInflater = LayoutInflater.from(this);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mRecyclerView = (ListView) findViewById(R.id.users_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows pass this range check, but `getItem` returns null for them. The null
                // check below then makes taps on headers do nothing.
                if (position >= 0 && position < parent.getAdapter().getCount()) {
                    UsersRecyclerAdapter usersRecyclerAdapter = (UsersRecyclerAdapter) parent.getAdapter();
                    ContactUserBean contactUserBean = usersRecyclerAdapter.getItem(position);
                    if (contactUserBean != null && contactUserBean.user != null) {
                        UserSpaceActivity.launch(getActivity(), contactUserBean.user.uid, contactUserBean.user);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Registration lets the two `onEventMainThread` methods receive follow and unfollow
        // events. Both `finish` and `onDestroy` unregister.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // The first contact load starts here. Pull-to-refresh and the retry tap on the failure
        // view call the same method again.
        initData();

        //获取邀请通讯录要赠送的金币数
        ShopController.getInstance().getTaskInfo(getLoginAccount(), 5, new Listener<ScoreTaskBean>() {
            @Override
            public void onNext(Controller controller, ScoreTaskBean result, Object... otherResult) {
                super.onNext(controller, result, otherResult);
                mCoinCount = result.coinCount;
            }
        });
    }

    @Override
    public void finish() {
        // Teardown runs as soon as `finish` is called, so event callbacks and the pending sync
        // stop before the activity is actually destroyed.
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    @Override
    protected void onDestroy() {
        // This repeats the teardown in `finish` for the case where the activity is destroyed
        // without `finish` being called.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
        super.onDestroy();
    }

    private void initData() {

        // A refresh that starts while a sync is still running cancels the older sync first. Only
        // one sync is tracked in `mLastController` at a time.
        if (mLastController != null) {
            mLastController.cancelController();
        }

        mLastController = UserController.getInstance().syncPhoneContacts(getLoginAccount(), getContext(), new Listener<InviteFriendsBean>() {
            @Override
            public void onStart(Controller controller) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, InviteFriendsBean result, Object... otherResult) {

                // Both lists are cleared first so that a refresh replaces the earlier results
                // instead of adding to them. A null result therefore leaves both lists empty.
                mInvitedUsersBeans.clear();
                mUnInviteUsersBeans.clear();
                if (result != null) {
                    if (result.invited != null && !result.invited.isEmpty()) {
                        mInvitedUsersBeans.addAll(result.invited);
                    }
                    if (result.unInvite != null && !result.unInvite.isEmpty()) {
                        mUnInviteUsersBeans.addAll(result.unInvite);
                    }
                }
                // The no-data view appears only when both groups are empty. One non-empty group is
                // enough to show the list.
                if (mInvitedUsersBeans.isEmpty() && mUnInviteUsersBeans.isEmpty()) {
                    mLoadingView.setNoDataVisible("您的通讯录没有联系人哦");
                } else {
                    mLoadingView.setLoading(false);
                }

                // The refresh indicator is closed on every successful reply, including an empty
                // one. The adapter is then told to rebuild from the new lists.
                mPullToRefreshView.setRefreshComplete();
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing on screen, the failure replaces the list and a tap retries the
                // sync. When contacts are already shown, they stay, the loading overlay set in
                // onStart is taken off them and a toast reports the error.
                if (mInvitedUsersBeans.isEmpty() && mUnInviteUsersBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(getContext(), error.getDetail());
                }

                // The pull-to-refresh indicator ends in its failed state on both error paths.
                mPullToRefreshView.setRefreshFail();
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("邀请通讯录好友");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Going back calls `finish`, which also unregisters from the event bus and cancels
                // the sync.
                finish();
            }
        });
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void onEventMainThread(AttentionEvent event) {
        // Only the invited list is searched, and only the first contact with a matching uid is
        // changed. The redraw then shows that row as followed and disabled in `getView`. For
        // example, an event for uid 42 updates the first invited contact whose `user.uid` is 42.
        if (mInvitedUsersBeans != null) {
            for(ContactUserBean user : mInvitedUsersBeans) {
                if(event.user.uid == user.user.uid) {
                    user.user.setAttention(true);
                    break;
                }
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void onEventMainThread(UnAttentionEvent event) {
        // This mirrors the follow handler. Clearing the flag makes `getView` draw the row with the
        // active follow button again.
        if (mInvitedUsersBeans != null) {
            for(ContactUserBean user : mInvitedUsersBeans) {
                if(event.user.uid == user.user.uid) {
                    user.user.setAttention(false);
                    break;
                }
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * `initData` fills both lists and the adapter reads them. The adapter's row layout depends on
     * whether `mInvitedUsersBeans` is empty.
     */
    private final List<ContactUserBean> mInvitedUsersBeans = new ArrayList<>();
    private final List<ContactUserBean> mUnInviteUsersBeans = new ArrayList<>();

    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no invited contacts, the list is just the uninvited contacts with no headers.
            // Otherwise two header rows are added. For example, 3 invited and 4 uninvited give
            // 3+4+2 = 9 rows: a header at 0, invited at 1–3, a header at 4 and uninvited at 5–8.
            return mInvitedUsersBeans.isEmpty() ? mUnInviteUsersBeans.size() : (mInvitedUsersBeans.size() + mUnInviteUsersBeans.size() + 2);
        }

        @Override
        public ContactUserBean getItem(int position) {
            // Without invited contacts, positions map straight onto `mUnInviteUsersBeans`.
            if (mInvitedUsersBeans.isEmpty()) {
                return mUnInviteUsersBeans.get(position);
            }

            // Positions 0 and invited size + 1 are the two headers, so they return null.
            if (position == 0 || position == mInvitedUsersBeans.size() + 1) {
                return null;
            }

            if (position <= mInvitedUsersBeans.size()) {
                return mInvitedUsersBeans.get(position - 1);
            }

            // This skips the invited rows and both headers. With 3 invited contacts, position 6
            // gives 6-3-2 = 1, the second uninvited contact.
            return mUnInviteUsersBeans.get(position - mInvitedUsersBeans.size() - 2);

        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. Nothing in this screen looks rows up by id.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ContactUserBean contactUserBean = getItem(position);
            // A null item means a header and becomes type 1. Contacts are type 0. This matches
            // `getViewTypeCount`'s 2, so the `ListView` recycles header views only for headers and
            // contact views only for contacts.
            return contactUserBean == null ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            if (type == 0) {
                UserViewHolder holder = null;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.invite_contact_user_list_item, null);
                    holder = new UserViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (UserViewHolder) convertView.getTag();
                }
                final ContactUserBean contactUser = getItem(position);
                holder.contactUser = contactUser;
                // Rows are recycled, so a view last used for a followed contact may still be
                // disabled. The button is re-enabled before its state is set for the current
                // contact.
                holder.invite.setEnabled(true);
                if (contactUser.user != null) {

                    holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(contactUser.user.icon)));

                    holder.name.setText(contactUser.user.nickName);

                    // Contacts who are already followed or are friends get a grey, disabled
                    // button. A friend's button shows an icon and the text "好友", and a followed
                    // contact's shows "已关注".
                    if (contactUser.user.isAttentionOrFriend()) {
                        //已关注
                        holder.invite.setCompoundDrawablePadding(0);

                        if (contactUser.user.isFriend()) {
                            Drawable drawable = getResources().getDrawable(R.drawable.share_friend_avatar);
                            holder.invite.setText("好友");
                            holder.invite.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 12));
                            holder.invite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        } else {
                            holder.invite.setText("已关注");
                            holder.invite.setCompoundDrawablePadding(0);
                            holder.invite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }
                        holder.invite.setTextColor(getResources().getColor(R.color.c999999));
                        holder.invite.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                        holder.invite.setEnabled(false);
                    } else if (contactUser.user.uid > 0) {
                        Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                        holder.invite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        holder.invite.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                        holder.invite.setText("关注");
                        holder.invite.setTextColor(getResources().getColor(R.color.vi));
                        holder.invite.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                        holder.invite.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClickNotFast(View v) {
                                // When `interceptAvatar()` returns true, no follow request is
                                // sent. Only an error from `addFriend` is handled here, as a
                                // toast.
                                if (!InterceptUtils.interceptAvatar()) {
                                    UserController.getInstance().addFriend(getLoginAccount(), contactUser.user, new Listener<Boolean>() {
                                        @Override
                                        public void onError(Controller controller, ClientException error) {
                                            super.onError(controller, error);
                                            ToastUtils.show(getActivity(), error.getDetail());
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // A contact with no linked user gets a cleared avatar, their contact name and
                    // an invite button.
                    holder.icon.setImageURI(null);
                    holder.name.setText(contactUser.name);
                    holder.invite.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.invite.setText("邀请");
                    holder.invite.setTextColor(getResources().getColor(R.color.vi));
                    holder.invite.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                    holder.invite.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            if (contactUser != null) {
                                // The SMS goes to the contact's `account`. The text is built at
                                // tap time, so it uses whatever coin count has arrived by then. It
                                // combines the invite code, the coin amount and the site URL.
                                getThirdShareModule().shareToShortMessage(contactUser.account,
                                        "下载注册有宠，输入邀请码" + mInviteCode + "获得" + mCoinCount + "宠币，可兑换礼品！下载地址>>"
                                                + WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_MOBILE));
                            }
                        }
                    });
                }
            } else if (type == 1) {
                // Header views are reused between the two header rows, so the title is set on
                // every bind.
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.list_group_item, null);
                }
                // The header at position 0 titles the invited group. Header rows only exist when
                // there are invited contacts, so the only other header sits at invited size + 1
                // and titles the uninvited group.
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
     * This caches one contact row's child views in the row's tag, so recycled rows skip
     * `findViewById`.
     */
    private class UserViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView invite;
        public ContactUserBean contactUser;

        public UserViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            invite = (TextView) view.findViewById(R.id.invite);

            // The name's maximum width is the screen width minus 140dp. On a screen 360dp wide,
            // that caps the name at 220dp.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext())
                    - ScreenUtils.dp2px(getContext(), 140));
        }
    }
}
