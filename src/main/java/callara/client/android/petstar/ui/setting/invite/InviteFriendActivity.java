/*
 * Shows an invite screen with two parts: a header and a list below it. The header shows the
 * logged-in account's invite code and a copy button, plus entries that open contact or Sina invite
 * screens or share an invite message to QQ, WeChat and WeChat Moments. The list shows recommended
 * users in pages, and each row can be followed or unfollowed in place. onCreate builds the header,
 * the list, the adapter and a scroll-driven load-more attacher, then registers for bus events;
 * onPostCreate fetches the coin reward shown in the invite text and requests the first page. Every
 * page request from UserController.getRecommendUsers reports to one shared listener, which fills
 * mUsersBeans, advances mPageNextNo and turns the attacher on or off. Follow and note changes made
 * on other screens arrive as bus events that patch mUsersBeans in place and refresh the adapter.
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

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class InviteFriendActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    /**
     * The adapter reads mUsersBeans directly and keeps no copy, so that list is the only store of
     * rows; change it and then call notify on the adapter.
     */
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    private final List<UserBean> mUsersBeans = new ArrayList<>();
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Holds only the controller of the latest page request, since each loadData call overwrites
     * it. finish and onDestroy cancel it.
     */
    private Controller mLastController;
    private LoadMoreView mLoadMoreView;
    /**
     * 1-based number of the page to request next. initData resets it to 1 and each onNext adds
     * one, so a value of 1 means the next reply replaces the list instead of appending.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Set in the listener's onStart and cleared in onNext or onError. The attacher reads it
     * through isLoading(), so scrolling cannot fire a second page request while one is still
     * running.
     */
    private boolean isLoading;

    private LayoutInflater mLayoutInflater;
    private String mInviteCode;

    private View mInviteContactsLayout;
    private View mInviteSinaFriendsLayout;
    private View mInviteQQFriendsLayout;
    private View mInviteWeChatFriendsLayout;
    private View mInviteWeChatMonmentsFriendsLayout;

    /**
     * Coin reward used in the QQ and WeChat share texts. It stays 20 until the task-info reply in
     * onPostCreate replaces it, so a share tapped before that reply still says 20.
     */
    private int mCoinCount = 20;

    private TextView mInviteTextView;

    /**
     * Does nothing when the activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, InviteFriendActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any click handler can run, because the share handlers reach the module
        // through getThirdShareModule.
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_setting_invite_friend);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        // The footer starts hidden; onStart shows it only for pages after the first.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (ListView) findViewById(R.id.search_listview);
        mRecyclerView.setDrawingCacheEnabled(false);

        // The invite code is read once here, and the label, copy and share handlers all use this
        // cached value.
        mInviteCode = getLoginAccount().getInviteCode();

        // The header is inflated with no parent and added as a ListView header, so it scrolls
        // together with the user rows.
        View headView = mLayoutInflater.inflate(R.layout.invite_friend_head, null);
        TextView inviteCodeTextView = (TextView) headView.findViewById(R.id.invite_code);
        inviteCodeTextView.setText(mInviteCode);
        // Copies the cached invite code to the clipboard through Helper, then shows a toast.
        getUIModule().setViewInertOnClickListener(headView, R.id.copy_invite_code_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                Helper.setPrimaryClip(getContext(), mInviteCode);
                ToastUtils.show(getContext(), "邀请码复制成功");
            }
        });

        mInviteContactsLayout = headView.findViewById(R.id.invite_friend_contact_layout);
        mInviteTextView = (TextView) headView.findViewById(R.id.invite_text);

        mInviteContactsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                InviteContactFriendActivity.launch(getActivity());
            }
        });

        mInviteSinaFriendsLayout = headView.findViewById(R.id.invite_friend_sina_layout);
        mInviteSinaFriendsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                InviteSinaFriendActivity.launch(getActivity(), mInviteCode);
            }
        });

        mInviteQQFriendsLayout = headView.findViewById(R.id.invite_friend_qq_layout);
        mInviteQQFriendsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The message text embeds the invite code and mCoinCount as they are at click
                // time, with a blank title. Success and error each show a toast; cancel shows
                // nothing.
                getThirdShareModule().shareToQQ(" ", "注册后输入邀请码" + mInviteCode + "获得" + mCoinCount + "宠币！", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_QQ), true, new ShareUtils.PlatformShareListener() {
                    @Override
                    public void onComplete(String platform) {
                        ToastUtils.show(getContext(), "邀请成功");
                    }

                    @Override
                    public void onError(String platform, Throwable error) {
                        ToastUtils.show(getContext(), "邀请失败");
                    }

                    @Override
                    public void onCancel(String platform) {

                    }
                });
            }
        });

        mInviteWeChatFriendsLayout = headView.findViewById(R.id.invite_friend_weixin_layout);
        mInviteWeChatFriendsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Uses the same text pattern as QQ under a fixed title, with the same toast
                // handling and a silent cancel.
                getThirdShareModule().shareToWechat("加入有宠，和萌宠一起改变世界", "注册后输入邀请码" + mInviteCode + "获得" + mCoinCount + "宠币!", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                    @Override
                    public void onComplete(String platform) {
                        ToastUtils.show(getContext(), "邀请成功");
                    }

                    @Override
                    public void onError(String platform, Throwable error) {
                        ToastUtils.show(getContext(), "邀请失败");
                    }

                    @Override
                    public void onCancel(String platform) {

                    }
                });
            }
        });

        mInviteWeChatMonmentsFriendsLayout = headView.findViewById(R.id.invite_friend_weixin_monments_layout);
        mInviteWeChatMonmentsFriendsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The description here is blank, so unlike the QQ and WeChat shares, neither the
                // invite code nor the reward appears in the text.
                getThirdShareModule().shareToWechatMoments("加入有宠，和萌宠一起改变世界", " ", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                    @Override
                    public void onComplete(String platform) {
                        ToastUtils.show(getContext(), "邀请成功");
                    }

                    @Override
                    public void onError(String platform, Throwable error) {
                        ToastUtils.show(getContext(), "邀请失败");
                    }

                    @Override
                    public void onCancel(String platform) {

                    }
                });
            }
        });

        mRecyclerView.setDividerHeight(0);
        // Footer and header are added before setAdapter, which older Android versions require for
        // header and footer views.
        mRecyclerView.addFooterView(mLoadMoreView);
        mRecyclerView.addHeaderView(headView);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position <= parent.getAdapter().getCount()) {
                    UserBean userBean = (UserBean) parent.getAdapter().getItem(position);
                    // The parent's adapter wraps mUsersRecyclerAdapter and counts the header row,
                    // so positions are shifted by one. Tapping the header or the load-more footer
                    // yields a null item, and nothing opens.
                    if (userBean != null) {
                        UserSpaceActivity.launch(getActivity(), userBean.uid, userBean);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);
        // The callbacks link scrolling to paging: onLoadMore requests the page in mPageNextNo, and
        // isLoading keeps requests from overlapping.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // Gives the attacher an offset of 5 on Wi-Fi and 2 otherwise. The value is chosen once
        // here, so a later network change does not alter it.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        // Registering here lets the onEventMainThread handlers below receive attention and note
        // events. Both finish and onDestroy unregister.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Requests task info with the account and 5. Only onNext is handled: it stores the reward
        // and rewrites the invite text. If the request fails, the text keeps its layout default
        // and the shares keep using 20.
        ShopController.getInstance().getTaskInfo(
                getLoginAccount(),
                5,
                new Listener<ScoreTaskBean>() {
                    @Override
                    public void onNext(Controller controller, ScoreTaskBean data, Object... args) {
                        mCoinCount = data.coinCount;
                        mInviteTextView.setText("邀请好友下载有宠，注册后输入邀请码，您和好友都能获得" + mCoinCount + "个宠币奖励，宠币可以用来兑换丰富的实物礼品！");
                    }
                }
        );
        // The first page is requested right after the task request is issued; neither request
        // waits for the other.
        initData();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("邀请好友");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Unregistering and cancelling here stops a pending page request as soon as the screen
        // closes, instead of waiting for onDestroy. onDestroy repeats these steps for a destroy
        // that does not go through finish.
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

    private void initData() {
        // Resetting to 1 makes onNext clear the existing rows before adding new ones.
        mPageNextNo = 1;
        loadData();
    }

    /**
     * Does not reset the page number, so it continues from whatever mPageNextNo holds after the
     * last successful page.
     */
    private void loadMoreData() {
        loadData();
    }

    private void loadData() {
        // The returned controller replaces mLastController, which is the one cancelled when the
        // screen closes.
        mLastController = UserController.getInstance().getRecommendUsers(getLoginAccount(), mPageNextNo, mPageSize, mGetUserAttentionsListener);
    }

    private Listener<GetRecommendUsersBean> mGetUserAttentionsListener = new Listener<GetRecommendUsersBean>() {

        @Override
        public void onStart(Controller controller) {
            isLoading = true;

            // For example, the first load runs with page 1 and keeps the footer hidden; a scroll
            // that fires page 2 shows the footer with its loading text.
            if (mPageNextNo > 1) {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            } else {
                mLoadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetRecommendUsersBean data, Object... args) {
            // A cached first page clears the old rows before it is shown. This method does not
            // advance the page or change isLoading or the attacher. Because mPageNextNo is still 1
            // when the network onNext for that page arrives, onNext clears again, so the cached
            // rows are replaced rather than duplicated.
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (data.users != null && !data.users.isEmpty()) {
                mUsersBeans.addAll(data.users);
                mUsersRecyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNext(Controller controller, GetRecommendUsersBean data, Object... args) {
            // On page 1 the list is replaced; on later pages new rows are appended.
            if (mPageNextNo <= 1) {
                mUsersBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
            }
            if (data != null) {
                if (data.users != null && !data.users.isEmpty()) {
                    mUsersBeans.addAll(data.users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }
                if (data.users != null && !data.users.isEmpty()) {
                    // data.count is the total that paging stops at. Example with count 45 and page
                    // size 20: page 1 leaves 20 rows (less than 45, keep going), page 2 leaves 40
                    // (keep going), and page 3 leaves 45 (45 >= 45, paging off).
                    if (mUsersBeans.size() >= data.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    // An empty page also turns paging off, even if fewer than count rows have
                    // arrived.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            // The footer switches to its no-more text on every reply. The page number advances
            // even when data is null.
            mLoadMoreView.noMoreText();
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            mLoadMoreView.noMoreText();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
            ToastUtils.show(getContext(), e.getDetail());
        }
    };

    /**
     * Caches the child views of one row and is stored as the row view's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView nickname;
        public LevelView level;
        public TextView location;
        public TextView isAttention;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View root) {
            this.icon = (UserAvatarView) root.findViewById(R.id.icon);
            this.nickname = (TextView) root.findViewById(R.id.nickname);
            this.level = (LevelView) root.findViewById(R.id.level);
            this.location = (TextView) root.findViewById(R.id.location);
            this.isAttention = (TextView) root.findViewById(R.id.isAttention);
            this.horizontalPetListLayout = (SimpleListView) root.findViewById(R.id.horizontal_pet_list);
            // Caps the nickname so it leaves room beside it. Example: a 1080 px screen at density
            // 3 subtracts 540 px (180 dp), giving a 540 px maximum.
            this.nickname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));
        }
    }

    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUsersBeans.size();
        }

        @Override
        public UserBean getItem(int position) {
            return mUsersBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart by position alone.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            UserViewHolder viewHolder;
            // A new row view is inflated only when there is none to recycle; otherwise the holder
            // comes from the recycled view's tag.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.common_user_list_item, null);
                viewHolder = new UserViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (UserViewHolder) view.getTag();
            }

            final UserBean user = mUsersBeans.get(position);
            viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer
                    .getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
            viewHolder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(viewHolder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            viewHolder.level.setLevel(user.level);
            // The city is shown only when its name is non-empty and its id is positive; otherwise
            // the label is removed from the layout.
            if (!TextUtils.isEmpty(user.cityName) && user.cityId > 0) {
                viewHolder.location.setText(user.cityName);
                viewHolder.location.setVisibility(View.VISIBLE);
            } else {
                viewHolder.location.setVisibility(View.GONE);
            }

            // On the logged-in user's own row, the follow button is made INVISIBLE rather than
            // GONE, so it still takes up its space.
            if (user.uid == getLoginAccount().getUid()) {
                viewHolder.isAttention.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.isAttention.setVisibility(View.VISIBLE);

                if (user.isAttentionOrFriend()) {
                    viewHolder.isAttention.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    viewHolder.isAttention.setCompoundDrawablePadding(0);
                    viewHolder.isAttention.setText("已关注");
                    viewHolder.isAttention.setTextColor(getResources().getColor(R.color.c999999));
                    viewHolder.isAttention.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                } else {
                    Drawable rightDrawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                    viewHolder.isAttention.setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, null, null);
                    viewHolder.isAttention.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                    viewHolder.isAttention.setText("关注");
                    viewHolder.isAttention.setTextColor(getResources().getColor(R.color.vi));
                    viewHolder.isAttention.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                }
                // The listener is attached again on every bind, so it acts on the user now shown
                // in the row and not on the one a recycled view held before.
                setAttentionOnClick(viewHolder.isAttention, user);
            }
            return view;
        }

        /**
         * Updates optimistically: the button look and the bean's follow flag are flipped before
         * the request is sent. Only onError is handled; it shows the error, then restores both the
         * look and the flag. On success the flipped state is simply kept.
         */
        private void setAttentionOnClick(final TextView view, final UserBean user) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (user.isAttentionOrFriend()) {
                        Drawable rightDrawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                        view.setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, null, null);
                        view.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                        view.setText("关注");
                        view.setTextColor(getResources().getColor(R.color.vi));
                        view.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                        user.setAttention(false);
                        UserController.getInstance().delFriend(getLoginAccount(), user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getActivity(), e.getDetail());

                                view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                view.setCompoundDrawablePadding(0);
                                view.setText("已关注");
                                view.setTextColor(getResources().getColor(R.color.c999999));
                                view.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                                user.setAttention(true);
                            }
                        });
                    } else {
                        // The follow path returns before any change when
                        // InterceptUtils.interceptAvatar returns true; the unfollow path above has
                        // no such check.
                        if (InterceptUtils.interceptAvatar()) {
                            return;
                        }
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        view.setCompoundDrawablePadding(0);
                        view.setText("已关注");
                        view.setTextColor(getResources().getColor(R.color.c999999));
                        view.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                        user.setAttention(true);

                        UserController.getInstance().addFriend(getLoginAccount(), user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getActivity(), e.getDetail());

                                Drawable rightDrawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
                                view.setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, null, null);
                                view.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
                                view.setText("关注");
                                view.setTextColor(getResources().getColor(R.color.vi));
                                view.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                                user.setAttention(false);
                            }
                        });
                    }
                }
            });
        }
    }

    // //////////////////////////////////////EventBus
    // 事件///////////////////////////////////////

    public void onEventMainThread(AttentionEvent event) {
        // Marks only the first row whose uid matches, then refreshes the adapter even if no row
        // matched.
        for (UserBean user : mUsersBeans) {
            if (event.user.uid == user.uid) {
                user.setAttention(true);
                break;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(UnAttentionEvent event) {
        // Same matching as the attention handler, but it clears the follow flag.
        for (UserBean user : mUsersBeans) {
            if (event.user.uid == user.uid) {
                user.setAttention(false);
                break;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(UserNoteEvent event) {
        // Has no break, so every row with the event's uid gets the new note and nickname.
        for (UserBean user : mUsersBeans) {
            if (user.uid == event.user.uid) {
                user.note = event.user.note;
                user.nickName = event.user.nickName;
            }
        }
        mUsersRecyclerAdapter.notifyDataSetChanged();
    }
}
