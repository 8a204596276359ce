/*
 * Shows the logged-in user's profile page: avatar, nickname, level, uid, follow, fan and like
 * counts, coin balance, up to four pet icons, and rows that open other screens. onCreateView
 * reuses an existing root view when there is one and only then skips initView, so view lookups and
 * listener wiring happen once per inflated layout. What is shown comes from getLoginAccount()
 * through refreshAccountInfo and refreshPetInfo. Both run in onPostCreate, and again whenever the
 * user-info request started in onCheckData delivers cached or fresh data. That single request is
 * held in a field so a newer sync or onRelease cancels the older one.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.coin.MallAccountActivity;
import callara.client.android.petstar.ui.message.AddFriendActivity;
import callara.client.android.petstar.ui.message.MessagesActivity;
import callara.client.android.petstar.ui.person.LikeUserListActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.UsersListActivity;
import callara.client.android.petstar.ui.person.me.MyFavoritesActivity;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.person.me.MyShareListActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.petstar.ui.setting.SettingActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MeFragment extends PetstarFragment {

    /**
     * Takes no arguments and sets no bundle, because every value the fragment shows is read from
     * the logged-in account.
     */
    public static MeFragment newInstance() {
        MeFragment fragment = new MeFragment();
        return fragment;
    }

    /**
     * True after a fresh inflate, when lookups and listeners are still needed. False when
     * onCreateView hands back the existing root view, whose children an earlier initView on this
     * instance already bound.
     */
    private boolean isNeedInitView = true;

    /**
     * Kept from onCreateView so addPetIconView can inflate pet icons long after view creation.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Emptied and refilled by refreshPetInfo on every refresh.
     */
    private ViewGroup mPetListLayout;
    private TextView mPetsTipTextView;
    private TextView mUnReadMessageCountView;

    private ScrollView mScrollView;
    private UserAvatarView mIconImageView;
    private TextView mNicknameSexTextView;
    private LevelView mLevelTextView;
    private TextView mUidTextView;
    private TextView mAttentionNumTextView;
    private TextView mFansNumTextView;
    private TextView mLikeNumTextView;
    private TextView mScoreTextView;


    /**
     * The user-info request in flight, or null; kept so it can be cancelled before a new sync
     * starts or when the fragment is released.
     */
    private Controller mGetUserInfoController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view = null;
        // Reusing the root view keeps the view fields that were already found, so initView must
        // not run again.
        if (getRootView() != null) {
            isNeedInitView = false;
            view = getRootView();
        } else {
            isNeedInitView = true;
            view = mLayoutInflater.inflate(R.layout.fragment_me, null);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped for a reused view, so click listeners are not bound a second time.
        if (isNeedInitView) {
            initView();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Draws from account data held locally, before any network sync has answered.
        refreshAccountInfo();
        refreshPetInfo();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Each data check starts a new fetch of the user's info, which redraws the page when it
        // returns.
        syncUserAndPetInfo();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels the pending request so its callbacks no longer redraw this fragment after
        // release.
        if (mGetUserInfoController != null) {
            mGetUserInfoController.cancelController();
            mGetUserInfoController = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the page always comes back scrolled to the top with the title
        // area in view.
        setScrollViewTop();
    }

    /**
     * 使scrollview显示title出
     */
    private void setScrollViewTop() {
        if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }
    }

    /**
     * Lets the host push the unread message count. The call is ignored until initView has found
     * the badge view.
     */
    public void setUnReadMessageCount(int count) {
        if (mUnReadMessageCountView != null) {
            BadgeUtils.setCount(mUnReadMessageCountView, count, 0, 0);
        }
    }

    private void syncUserAndPetInfo() {
        // Cancels any earlier request first so only the newest listener redraws the page. For
        // example, two quick onCheckData calls leave just the second request alive.
        if (mGetUserInfoController != null) {
            mGetUserInfoController.cancelController();
            mGetUserInfoController = null;
        }
        // Neither callback reads the result object. Both redraw from getLoginAccount(), so cached
        // data and network data follow the same path.
        mGetUserInfoController = UserController.getInstance().getMyUserInfo(getLoginAccount(), false, new Listener<UserInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, UserInfoBean result, Object... otherResults) {
                // Once the fragment is detached, getActivity() is null and the redraw is skipped.
                if (getActivity() != null) {
                    refreshAccountInfo();
                    refreshPetInfo();
                }
            }

            @Override
            public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                if (getActivity() != null) {
                    refreshAccountInfo();
                    refreshPetInfo();
                }
            }
        });
    }


    /**
     * One listener serves every row and tells them apart by view id. Most branches open a screen
     * for the logged-in uid and then log a statistics event with a fixed code; the setting row
     * logs no event.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View view) {
            switch (view.getId()) {
                case R.id.like_num:
                    LikeUserListActivity.launch(getActivity(), getLoginAccount().getUid());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13005));
                    break;
                case R.id.account_info_layout:
                    UserSpaceActivity.launch(getActivity(), getLoginAccount().getUid(), getLoginAccount().makeUserBean());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13002));
                    break;
                case R.id.friend_layout:
                    // The third argument picks the list: 2 for the friend row, 0 for following, 1
                    // for fans.
                    UsersListActivity.launch(getActivity(), getLoginAccount().getUid(), 2);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13007));
                    break;
                case R.id.attention_num:
                    UsersListActivity.launch(getActivity(), getLoginAccount().getUid(), 0);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13003));
                    break;
                case R.id.fans_num:
                    UsersListActivity.launch(getActivity(), getLoginAccount().getUid(), 1);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13004));
                    break;
                case R.id.pets_layout:
                    // With no pets, or a null list, the add-pet screen opens and no event is
                    // logged. Otherwise the pet list opens and event 13006 is logged.
                    Account account = getLoginAccount();
                    if (account.getPets() == null || account.getPets().isEmpty()) {
                        AddPetActivity.launch(getActivity());
                    } else {
                        MyPetListActivity.launch(getActivity());
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13006));
                    }
                    break;
                case R.id.messages_layout:
                    MessagesActivity.launch(getActivity());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13008));
                    break;
                case R.id.shares_layout:
                    MyShareListActivity.launch(getActivity());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13009));
                    break;
                case R.id.score_layout:
                    MallAccountActivity.launch(getActivity(), 0);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13010));
                    break;
                case R.id.posts_layout:
                    MyPosterListActivity.launch(getActivity());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13011));
                    break;
                case R.id.favorites_layout:
                    MyFavoritesActivity.launch(getActivity());
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13012));
                    break;
                case R.id.setting_layout:
                    SettingActivity.launch(getActivity());
                    break;
            }

        }
    };


    private void initView() {
        View view = getRootView();
        // With no root view, the host activity is finished and no view is bound.
        if (view == null) {
            getActivity().finish();
            return;
        }
        initTitleBar(view);
        mIconImageView = (UserAvatarView) view.findViewById(R.id.icon);
        mNicknameSexTextView = (TextView) view.findViewById(R.id.nickname);
        // Caps the nickname width at the screen width minus 175 dp. For example, on a 1080 px wide
        // screen where 175 dp converts to 525 px, the limit is 555 px.
        mNicknameSexTextView.setMaxWidth(ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 175));
        mLevelTextView = (LevelView) view.findViewById(R.id.level);
        mUidTextView = (TextView) view.findViewById(R.id.uid);

        mAttentionNumTextView = (TextView) view.findViewById(R.id.attention_num);
        mFansNumTextView = (TextView) view.findViewById(R.id.fans_num);
        mLikeNumTextView = (TextView) view.findViewById(R.id.like_num);

        mPetsTipTextView = (TextView) view.findViewById(R.id.my_pet_tip);
        // Cast to LinearLayout because addPetIconView adds children with
        // LinearLayout.LayoutParams.
        mPetListLayout = (LinearLayout) view.findViewById(R.id.add_pets_layout);
        ViewGroup petsLayout = (ViewGroup) view.findViewById(R.id.pets_layout);
        RelativeLayout sharesLayout = (RelativeLayout) view.findViewById(R.id.shares_layout);
        RelativeLayout scoreLayout = (RelativeLayout) view.findViewById(R.id.score_layout);
        RelativeLayout postsLayout = (RelativeLayout) view.findViewById(R.id.posts_layout);
        RelativeLayout favoritesLayout = (RelativeLayout) view.findViewById(R.id.favorites_layout);
        RelativeLayout settingLayout = (RelativeLayout) view.findViewById(R.id.setting_layout);

        RelativeLayout friendLayout = (RelativeLayout) view.findViewById(R.id.friend_layout);
        RelativeLayout messagesLayout = (RelativeLayout) view.findViewById(R.id.messages_layout);
        mUnReadMessageCountView = (TextView) view.findViewById(R.id.message_count);
        mScoreTextView = (TextView) view.findViewById(R.id.score_count);
        RelativeLayout mAccountInfoLayout = (RelativeLayout) view.findViewById(R.id.account_info_layout);

        // Stored so setScrollViewTop can reset the scroll position on resume.
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);

        // Every view wired here needs a matching case in mOnClickListener, or a tap on it does
        // nothing.
        mAttentionNumTextView.setOnClickListener(mOnClickListener);
        mFansNumTextView.setOnClickListener(mOnClickListener);
        mLikeNumTextView.setOnClickListener(mOnClickListener);
        petsLayout.setOnClickListener(mOnClickListener);
        postsLayout.setOnClickListener(mOnClickListener);
        settingLayout.setOnClickListener(mOnClickListener);
        sharesLayout.setOnClickListener(mOnClickListener);
        scoreLayout.setOnClickListener(mOnClickListener);
        favoritesLayout.setOnClickListener(mOnClickListener);
        mAccountInfoLayout.setOnClickListener(mOnClickListener);

        friendLayout.setOnClickListener(mOnClickListener);
        messagesLayout.setOnClickListener(mOnClickListener);
    }

    private void initTitleBar(View view) {
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.titleBar);
        // The left icon opens the QR code screen and logs event 13000. The right icon opens
        // add-friend and logs 13001.
        titleBar.setLeftView(R.drawable.selector_ic_qrcode);
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                QRcodeActivity.launch(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13000));
            }
        });

        titleBar.setRightView(R.drawable.selector_ic_add_friend);
        titleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AddFriendActivity.launch(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13001));
            }
        });
        titleBar.setTitleView("我的资料");
    }


    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        // Only URLs that start with "http" go through getWebP320PicUrl. Empty or other values
        // reach parseUri unchanged.
        String avatarUrl = account.getAvatar();
        if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.indexOf("http") == 0) {
            avatarUrl = ImageDisplayer.getWebP320PicUrl(avatarUrl);
        }
        // The account's two auth flags are passed along with the avatar URI.
        mIconImageView.setImageURI(UriUtils.parseUri(avatarUrl), getLoginAccount().isAuthFlag(), getLoginAccount().isAuthFlagSpecial());
        mNicknameSexTextView.setText(account.getNickName());
        // The boy icon is used when isBoy() is true; in every other case the girl icon is shown.
        ViewUtils.setRightDrawable(mNicknameSexTextView, account.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        mLevelTextView.setLevel(account.getLevel());
        mUidTextView.setText(String.valueOf(account.getUid()));
        // Each count gets a fixed text label in front. For example, 12 followers would show as "粉丝
        // 12".
        mAttentionNumTextView.setText("关注 " + account.getAttNum());
        mFansNumTextView.setText("粉丝 " + account.getFansNum());
        mLikeNumTextView.setText("被赞 " + account.getLikeNum());
        // The coin count is made visible on every refresh before its text is set.
        mScoreTextView.setVisibility(View.VISIBLE);
        mScoreTextView.setText(String.valueOf(account.getCoin()));
    }


    private void refreshPetInfo() {
        Account account = getLoginAccount();
        // Old icons are removed first so that repeated refreshes do not stack duplicates.
        mPetListLayout.removeAllViews();

        if (account.getPets() == null || account.getPets().isEmpty()) {
            // With no pets, the tip text is shown and no icons are added.
            mPetsTipTextView.setText("添加宠物");
        } else {
            mPetsTipTextView.setText("");
            // At most four icons are shown. Six pets show the first four; two pets show two.
            int count = Math.min(4, account.getPets().size());
            for (int i = 0; i < count; i++) {
                addPetIconView(account.getPets().get(i));
            }
        }
    }

    private void addPetIconView(final PetBean pet) {
        // Inflated without a parent, so the item may have no layout params. New ones are built in
        // that case; otherwise the existing ones are resized.
        SimpleDraweeView petViewItem = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) petViewItem.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26), getResources().getDimensionPixelSize(R.dimen.img_size_26));
        } else {
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
        }
        // Each icon gets a 4-unit right margin so the icons in the row are spaced apart.
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
        mPetListLayout.addView(petViewItem, layoutParams);
        petViewItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // The final pet parameter is captured, so each icon opens the space of its own pet
                // id.
                PetSpaceActivity.launch(getActivity(), pet.id, getLoginAccount().getUid(), getLoginAccount().makeUserBean(), false);
            }
        });
        String url = pet.icon;
        // Same rule as the avatar: only "http" URLs are rewritten, here through getS60PicUrl.
        if (!TextUtils.isEmpty(url) && url.indexOf("http") == 0) {
            url = ImageDisplayer.getS60PicUrl(url);
        }
        petViewItem.setImageURI(UriUtils.parseUri(url));
    }

}
