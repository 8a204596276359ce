/*
 * Shows a screen of recommended users with their avatar, level, city and up to four pet icons, and
 * lets the signed-in account follow the whole shown batch or load another one. loadData pulls one
 * page of five users into mUser, which both list adapters read and the follow-all button sends to
 * UserController. Separately, an invite-share image is built when the screen starts and shared
 * through shareToWeibo. The share waits for two events, the image being ready and the screen being
 * released with the share box checked, and whichever comes second posts it, with
 * isInitInviteShareView as the flag between them.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetRecommendUsersBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class RecommendUserActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private ListView mRecyclerView;
    private LoadingView mLoadingView;
    private LayoutInflater mLayoutInflater;
    /**
     * Controller of the most recent recommendation request; each loadData call overwrites it, so
     * onRelease can cancel only the latest request.
     */
    private Controller mLastController;
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();
    /**
     * The batch on screen: loadData replaces it, UsersRecyclerAdapter renders it, and the
     * follow-all button follows exactly these users.
     */
    private final List<UserBean> mUser = new ArrayList<UserBean>();
    /**
     * Page requested by the next loadData call; it starts at 1 and advances only after a
     * successful response.
     */
    private int mNextPageNo = 1;
    private Button mAttentionButton;
    private Button mNextBatchUserButton;
    private CheckBox mShareButton;
    private LinearLayout mShareLayoutView;
    /**
     * Set by whichever of the two share events happens first (image ready, or release with sharing
     * on), so the second one knows to post the share instead of waiting.
     */
    private boolean isInitInviteShareView;
    /**
     * Pet name and image path saved when the share image is ready before release, and used by
     * onRelease to build the share.
     */
    private String mPetName;
    private String mInviteImagePath;

    /**
     * A null activity is ignored and nothing is launched.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, RecommendUserActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers ThirdShareModule, which onPostCreate and onRelease later reach through
        // getThirdShareModule().
        registerModule(ThirdShareModule.class);

        setContentView(R.layout.activity_recommend_user);
        mLayoutInflater = LayoutInflater.from(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initTitleBar();
        initView();

        // Asks for the invite image once the views exist; the result is either shared at once or
        // stored, depending on whether release already happened.
        getThirdShareModule().getInviteShareViewBitmap(new ThirdShareModule.GetInviteShareViewBitmapListener() {
            @Override
            public void getInviteShareViewBitmapComplete(String petName, String inviteImagePath) {
                // The flag is true here only if onRelease already ran with sharing enabled, so the
                // share is posted now with the name and path from this callback.
                if (isInitInviteShareView) {
                    getThirdShareModule().shareToWeibo("我刚刚带着“" + petName + "”到有宠落户啦，在这里认识好多萌友。" + WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", inviteImagePath, new ShareUtils.PlatformShareListener() {

                                @Override
                                public void onCancel(String plateformName) {
                                }

                                @Override
                                public void onError(String plateformName, Throwable t) {
                                    ToastUtils.show(getContext(), "分享失败");
                                }

                                @Override
                                public void onComplete(String plateformName) {
                                    ToastUtils.show(getContext(), "分享成功");
                                }
                            });
                } else {
                    // Release has not happened yet: keep the values and raise the flag so
                    // onRelease shares them.
                    mPetName = petName;
                    mInviteImagePath = inviteImagePath;
                    isInitInviteShareView = true;
                }
            }

            @Override
            public void getInviteShareViewBitmapError() {
                // A failed image build reports a share failure, and no share is attempted later
                // from this path.
                ToastUtils.show(getContext(), "分享失败");
            }
        });

        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11060));
    }

    private void initView() {
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.users_recycler_view);
        mRecyclerView.setDividerHeight(0);
        mRecyclerView.setAdapter(mUsersRecyclerAdapter);

        mAttentionButton = (Button) findViewById(R.id.attentionAll);
        mAttentionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11062));
                // Follows every user in the current batch with no result listener, then closes
                // without waiting for the outcome.
                UserController.getInstance().attentionUsers(getLoginAccount(), mUser, null);
                // Finishing leads to onRelease, so the optional share also runs after following
                // all.
                finish();
            }
        });

        mNextBatchUserButton = (Button) findViewById(R.id.nextbatch);
        mNextBatchUserButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                loadData();
            }
        });

        // 第三方
        mShareButton = (CheckBox) findViewById(R.id.share);
        mShareLayoutView = (LinearLayout) findViewById(R.id.share_layout);
        // The share checkbox and its row are shown and pre-checked only when the login type equals
        // 2; otherwise they are hidden and unchecked, and onRelease requires both checked and
        // visible before sharing.
        if (getLoginAccount().getLoginType() == 2) {
            mShareButton.setVisibility(View.VISIBLE);
            mShareLayoutView.setVisibility(View.VISIBLE);
            mShareButton.setChecked(true);
        } else {
            mShareButton.setVisibility(View.GONE);
            mShareLayoutView.setVisibility(View.GONE);
            mShareButton.setChecked(false);
        }

        // Triggers the first load through the same click handler as the next-batch button, so it
        // requests page 1.
        mNextBatchUserButton.performClick();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels the pending recommendation request so its callbacks do not touch the released
        // views.
        if (mLastController != null) {
            mLastController.cancelController();
        }

        // Sharing happens only when the box is both checked and visible, so users whose login type
        // is not 2 never share here.
        if (mShareButton.isChecked() && mShareButton.getVisibility() == View.VISIBLE) {
            if (isInitInviteShareView) {
                getThirdShareModule().shareToWeibo("我刚刚带着“" + mPetName + "”到有宠落户啦，在这里认识好多萌友。" + WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", mInviteImagePath, new ShareUtils.PlatformShareListener() {

                            @Override
                            public void onCancel(String plateformName) {
                            }

                            @Override
                            public void onError(String plateformName, Throwable t) {
                                ToastUtils.show(getContext(), "分享失败");
                            }

                            @Override
                            public void onComplete(String plateformName) {
                                ToastUtils.show(getContext(), "分享成功");
                            }
                        });
            } else {
                // share image not ready yet: the bitmap callback will share once it arrives
                isInitInviteShareView = true;
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The left view is hidden but still gets a click listener; both title actions record the
        // same statistics event and close the screen.
        mTitleBar.setLeftViewIsGone();
        mTitleBar.setTitleView("推荐关注");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11061));
                finish();
            }
        });
        // The right text action behaves exactly like the left one: record the event and finish.
        mTitleBar.setRightView("跳过");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11061));
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean doBack = false;
        // Back is consumed here, recording the same event as the title actions before finishing;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StatisticsController.getInstance().onStatisticsEvent(
                    CommonStatistics.newCommonStatistics(11061));
            finish();
            doBack = true;
        } else {
            doBack = super.onKeyDown(keyCode, event);
        }

        return doBack;
    }

    private void loadData() {
        // Requests page mNextPageNo with a page size of 5 and keeps the controller so it can be
        // cancelled on release.
        mLastController =  UserController.getInstance().getRecommendUsers(getLoginAccount(), mNextPageNo, 5, new Listener<GetRecommendUsersBean>() {
            @Override
            public void onStart(Controller controller) {
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, GetRecommendUsersBean result, Object... args) {
                // Each batch replaces the previous one instead of being appended, so the list
                // never shows more than one response.
                mUser.clear();
                if (result != null && result.users != null) {
                    mUser.addAll(result.users);
                }
                mUsersRecyclerAdapter.notifyDataSetChanged();
                if (!mUser.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂时没有推荐的用户");
                }
                // The page advances even when the batch is empty; for example a success on page 1
                // makes the next click ask for page 2, while an error leaves the number unchanged
                // so a retry asks for the same page.
                mNextPageNo ++;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing on screen the failure view is shown with a retry that calls
                // loadData again; with a batch already on screen only a toast appears and that
                // batch stays visible.
                if (mUser.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    private class UserViewHolder {
        public UserAvatarView icon;
        public TextView nickname;
        public LevelView level;
        public TextView location;
        public SimpleListView horizontalPetListLayout;

        public UserViewHolder(View convertView) {
            icon = (UserAvatarView) convertView.findViewById(R.id.icon);
            nickname = (TextView) convertView.findViewById(R.id.nickname);
            level = (LevelView) convertView.findViewById(R.id.level);
            location = (TextView) convertView.findViewById(R.id.location);
            horizontalPetListLayout = (SimpleListView) convertView.findViewById(R.id.horizontal_pet_list);
        }
    }

    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUser.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its holder stored as the view tag; a recycled row gets its
            // holder back from the tag.
            UserViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.recomment_user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            UserBean user = mUser.get(position);
            holder.icon.setImageURI(
                    UriUtils.parseUri(
                            ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());

            holder.nickname.setText(user.nickName);
            ViewUtils.setRightDrawable(holder.nickname, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);

            holder.level.setLevel(user.level);

            // The city is shown only when its name is non-empty and its id is positive; in any
            // other case the view is hidden so a recycled row does not keep another user's city.
            if (!TextUtils.isEmpty(user.cityName) && user.cityId > 0) {
                holder.location.setText(user.cityName);
                holder.location.setVisibility(View.VISIBLE);
            } else {
                holder.location.setVisibility(View.GONE);
            }

            // Clears the pet icons the row held for its previous user before binding this user.
            holder.horizontalPetListLayout.removeAllViews();

            if (user.pets != null && !user.pets.isEmpty()) {
                holder.horizontalPetListLayout.setVisibility(View.VISIBLE);
                holder.horizontalPetListLayout.setDividerView(R.layout.simple_layout_divider);
                // A fresh adapter is built on each bind, so the pet list is rebuilt from this
                // user's pets every time.
                holder.horizontalPetListLayout.setAdapter(new UserPetsAdapter(user.pets));
            } else {
                holder.horizontalPetListLayout.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private class UserPetsAdapter extends BaseAdapter {
        private final List<PetBean> mPets = new ArrayList<PetBean>();
        private int mItemWidth;
        private int mItemHeight;

        public UserPetsAdapter(List<PetBean> pets) {
            mPets.clear();
            if (pets != null && !pets.isEmpty()) {
                // at most 4 items; the fourth is shown as a "more" icon
                for (PetBean pet : pets) {
                    mPets.add(pet);
                    // With six pets, the loop keeps the first four and stops; with three, it keeps
                    // all three and no more icon appears.
                    if (mPets.size() == 4) {
                        break;
                    }
                }
            }

            mItemWidth = ScreenUtils.dp2px(getContext(), 26.0F);
            mItemHeight = mItemWidth;
        }

        @Override
        public int getCount() {
            return mPets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Position 3 is the fourth and last kept item; it shows a fixed icon instead of that
            // pet's picture and gets no right margin.
            if (position == 3) {
                view = (ImageView) mLayoutInflater.inflate(R.layout.space_pet_list_item_more, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Inflating with a null parent gives the view no layout params, so a square of
                // R.dimen.img_size_26 is usually created here; existing params are resized to the
                // same square.
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26),
                            getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                view.setLayoutParams(layoutParams);
                ((ImageView)view).setImageResource(R.drawable.icon_more);
            } else {
                view = (SimpleDraweeView) mLayoutInflater.inflate(R.layout.space_pet_list_item, null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.img_size_26),
                            getResources().getDimensionPixelSize(R.dimen.img_size_26));
                } else {
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.img_size_26);
                }
                // Ordinary pet icons get a right margin of R.dimen.margin_4 to space them from the
                // next icon.
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_4);
                view.setLayoutParams(layoutParams);
                ((SimpleDraweeView)view).setImageURI(
                        UriUtils.parseUri(
                                ImageDisplayer.getWebP160PicUrl(mPets.get(position).icon)));
            }
            return view;
        }
    }
}
