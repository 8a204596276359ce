/*
 * Builds a two-page swipeable profile header. The first page holds the avatar, name, level, uid,
 * counts and a follow/edit button; the second holds the signature and an authentication line led
 * by an icon. onFinishInflate inflates both pages once and puts them in a fixed two-page ViewPager
 * with a dot indicator. refreshAccountBaseInfo fills the first page from a UserBean, stores the
 * hosting activity in a weak reference and installs click handlers that reach the activity through
 * it. refreshUserInfoUI fills counts, signature and auth text from a UserInfoBean, and its header
 * click handler reads the same reference. Each detailed refresh ends by scheduling a delayed
 * margin adjustment for the signature.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.person.LikeUserListActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.UsersListActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.person.me.EditSignActivity;
import callara.client.android.petstar.ui.person.other.OtherAttentionListActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Only the two-argument constructor exists, so this view is built by XML inflation, and that
 * layout must contain the view_pager and indicator children looked up in onFinishInflate.
 */
public class PersonInfoHeadView extends RelativeLayout {
    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private PagerAdapter mAdapter;
    /**
     * Page views are inflated once and reused as pages 0 and 1; most text fields below are found
     * inside them rather than directly in this layout.
     */
    private View mHeaderViewLeft;
    private View mHeaderViewRight;
    private LongToShortView mUserInfoLayout;
    private TextView mNicknameSexTextView;
    private LevelView mLevelTextView;
    private TextView mNickNameTextView;
    private TextView mUidTextView;
    private TextView mSignTextView;
    private TextView mAuthTextView;

    private TextView mAttentionNumTextView;
    private TextView mFansNumTextView;
    private TextView mLikeNumTextView;
    private TextView mIsAttentionView;
    private UserAvatarView mIconImageView;
    private LayoutInflater mLayoutInflater;
    /**
     * Weak, so the header does not keep the activity alive; it is set only by
     * refreshAccountBaseInfo and read by every click handler.
     */
    private WeakReference<UserSpaceActivity> activityRef;

    public PersonInfoHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflater is kept because onFinishInflate needs it to build both pages before any
        // refresh runs.
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Inflated with no parent so the adapter can attach them to the ViewPager itself.
        mHeaderViewLeft = mLayoutInflater.inflate(R.layout.other_space_head_view, null);
        mHeaderViewRight = mLayoutInflater.inflate(R.layout.other_space_head_layout_second, null);
        mIconImageView = (UserAvatarView) mHeaderViewLeft.findViewById(R.id.icon);
        mNicknameSexTextView = (TextView) mHeaderViewLeft.findViewById(R.id.nickname);
        mNickNameTextView = (TextView) mHeaderViewLeft.findViewById(R.id.nickname_second);
        mLevelTextView = (LevelView) mHeaderViewLeft.findViewById(R.id.level);
        mUidTextView = (TextView) mHeaderViewLeft.findViewById(R.id.uid);
        mAttentionNumTextView = (TextView) mHeaderViewLeft.findViewById(R.id.attention_num);
        mFansNumTextView = (TextView) mHeaderViewLeft.findViewById(R.id.fans_num);
        mLikeNumTextView = (TextView) mHeaderViewLeft.findViewById(R.id.like_num);
        mIsAttentionView = (TextView) mHeaderViewLeft.findViewById(R.id.isAttention);
        mUserInfoLayout = (LongToShortView) mHeaderViewLeft.findViewById(R.id.nickname_layout);
        // Passes a 56dp minimum width, converted to pixels for this screen, to the nickname
        // container.
        mUserInfoLayout.setShortViewMinWidth(ScreenUtils.dp2px(getContext(),56));
        mSignTextView = (TextView) mHeaderViewRight.findViewById(R.id.sign);
        mAuthTextView = (TextView) mHeaderViewRight.findViewById(R.id.authentication);
        // Serves the two prebuilt views instead of creating new ones; the page object is the view
        // itself, which is why isViewFromObject compares by identity.
        mAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // Position 0 is the info page and any other position is the sign page. Because the
            // same views are reused, destroyItem must remove them before they are added again, or
            // addView would throw since the view already has a parent.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View item;
                if (position == 0) {
                    container.addView(mHeaderViewLeft);
                    item = mHeaderViewLeft;
                } else {
                    container.addView(mHeaderViewRight);
                    item = mHeaderViewRight;
                }
                return item;
            }
        };
        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);
        // The dot count matches the adapter's fixed count of two.
        mIndicator.setCount(2);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int arg2) {
                // Only while moving from page 0 toward page 1 does the background change: alpha is
                // 154 times the offset, so halfway (0.5) gives alpha 77. Once settled on page 1,
                // position is 1, so the last color set stays.
                if (position == 0){
                    setBackgroundColor(Color.argb((int)(154*positionOffset),32,31,37));
                }
            }

            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Fills the first page and reinstalls every click handler. A null user still stores the
     * activity and sets the handlers, but each handler's user checks then stop it from acting.
     */
    public void refreshAccountBaseInfo(UserSpaceActivity activity, final UserBean user) {
        activityRef = new WeakReference<UserSpaceActivity>(activity);
        if(user!=null) {
            String newImage;
            // Only strings starting with http are rewritten to the WebP variant; empty or other
            // icon strings are passed through unchanged.
            if (!TextUtils.isEmpty(user.icon) && user.icon.indexOf("http") == 0) {
                newImage = ImageDisplayer.getWebP160PicUrl(user.icon);
            } else {
                newImage = user.icon;
            }
            mIconImageView.setImageURI(UriUtils.parseUri(newImage), user.isAuthFlag(), user.isAuthFlagSpecial());
            mNicknameSexTextView.setText(user.getDisplayName());
            ViewUtils.setRightDrawable(mNicknameSexTextView, user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            mLevelTextView.setLevel(user.level);
            mUidTextView.setText(String.valueOf("有宠号:" + user.uid));
            boolean isMe = user.isMe();

            // The button is shown for every user. isMe selects edit mode; otherwise the follow
            // state selects text, background and color.
            mIsAttentionView.setVisibility(View.VISIBLE);
            if (isMe) {
                mIsAttentionView.setBackgroundResource(R.drawable.corners_f4f4f4_8_background);
                setTextViewEditInfo();
                // Only on one's own profile does tapping the info page open the activity's
                // background menu.
                mHeaderViewLeft.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (activityRef != null) {
                            activityRef.get().showUserInfoBackgroundActionMenu();
                        }
                    }
                });
            } else {
                // isAttentionOrFriend covers both states; isAttention then separates a one-way
                // follow from a friend, and both share the muted background.
                if (user.isAttentionOrFriend()) {
                    if (user.isAttention()) {
                        setTextViewAttention();
                    } else {
                        setTextViewFriend();
                    }
                    mIsAttentionView.setBackgroundResource(R.drawable.corners_b4ffffff_8_background);
                    mIsAttentionView.setTextColor(getResources().getColor(R.color.c666666));
                } else {
                    setTextViewUnAttention();
                    mIsAttentionView.setBackgroundResource(R.drawable.corners_ffffff_8_background);
                    mIsAttentionView.setTextColor(getResources().getColor(R.color.vi));
                }
            }
        }
        // The avatar tap opens the full image from the raw icon string, not the WebP variant
        // computed above.
        mIconImageView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (activityRef.get() != null && user != null && !TextUtils.isEmpty(user.icon)) {
                    if (activityRef.get() != null) {
                        ShowImagesActivity.launch(activityRef.get(), user.icon);
                    }
                }
            }
        });

        // Three cases, checked in order. Own profile, found by comparing uid with the login
        // account rather than isMe, opens account editing and logs statistics event 13016. A
        // followed user or friend gets delFriend with no callback. Anyone else gets addFriend
        // unless InterceptUtils.interceptAvatar returns true, and a failure shows the error detail
        // as a toast.
        mIsAttentionView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (activityRef.get() != null) {
                    if (user != null && user.uid == activityRef.get().getLoginAccount().getUid()) {
                        AccountInfoActivity.launch(activityRef.get());
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13016));
                    } else if (user != null && user.isAttentionOrFriend()) {
                        UserController.getInstance().delFriend(activityRef.get().getLoginAccount(), user, null);
                    } else if (user != null) {
                        if (!InterceptUtils.interceptAvatar()) {
                            UserController.getInstance().addFriend(activityRef.get().getLoginAccount(), user, new Listener<Boolean>() {
                                @Override
                                public void onError(Controller controller, ClientException e) {
                                    ToastUtils.show(activityRef.get(), e.getDetail());
                                }
                            });
                        }
                    }
                }
            }
        });

        mAttentionNumTextView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (activityRef.get() != null && user != null) {
                    // Own profile opens the shared users list in mode 0, others the separate
                    // attention list; the fans handler below uses the same shared list in mode 1.
                    if (user.uid == AccountManager.getInstance().getLoginAccount().getUid()) {
                        UsersListActivity.launch(activityRef.get(), user.uid, 0);
                    } else {
                        OtherAttentionListActivity.launch(activityRef.get(), user.uid);
                    }
                }

            }
        });

        mFansNumTextView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (activityRef.get() != null && user != null) {
                    UsersListActivity.launch(activityRef.get(), user.uid, 1);
                }

            }
        });

        mLikeNumTextView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (activityRef.get() != null && user != null) {
                    LikeUserListActivity.launch(activityRef.get(), user.uid);
                }

            }
        });
    }

    /**
     * A null bean leaves the view unchanged. userInfoBean.user must be non-null, since its
     * signText is read without a check.
     */
    public void refreshUserInfoUI(UserInfoBean userInfoBean) {
        if (userInfoBean != null) {
            boolean isMe = userInfoBean.isMe();
            String sign;
            // An empty signature shows one of two placeholder texts, one for one's own profile and
            // one for others.
            if (TextUtils.isEmpty(userInfoBean.user.signText)) {
                if (isMe) {
                    sign ="我还没想好怎么介绍自己+_+";
                }else {
                    sign ="这家伙很懒，什么都没留下";
                }
            } else {
                sign = userInfoBean.user.signText;
            }
            // Only on one's own profile with no signature does tapping the text open the signature
            // editor; otherwise the listener is cleared so one set by an earlier refresh cannot
            // fire. The cast requires this view's context to be an Activity.
            if (isMe&&TextUtils.isEmpty(userInfoBean.user.signText)){
                mSignTextView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        EditSignActivity.launch((Activity) getContext());
                    }
                });
            } else {
                mSignTextView.setOnClickListener(null);
            }
            mSignTextView.setText(sign);
            // Null or empty becomes an empty string, so the concatenation below never produces the
            // text null.
            String authExplain = TextUtils.isEmpty(userInfoBean.authExplain) ? "" : userInfoBean.authExplain;

            // The ImageSpan covers the five placeholder characters, so the icon replaces them and
            // authExplain follows it.
            SpannableString ss = new SpannableString("[vip]" + authExplain);
            final Drawable d = getResources().getDrawable(R.drawable.user_info_vip_icon);
            // The icon is drawn at 75% of its intrinsic size, truncated by the int cast; a 41x41
            // icon becomes 30x30.
            int width = (int) (d.getIntrinsicWidth() * 0.75f);
            int height = (int) (d.getIntrinsicHeight() * 0.75f);
            d.setBounds(0, 0, width, height);

            // draw is overridden to ignore the span's top, y and bottom: the icon is placed at the
            // run's x and at a fixed y of 1.75dp in canvas coordinates. save/restore keeps that
            // translation from leaking into later text drawing.
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                        int y, int bottom, Paint paint) {
                    canvas.save();
                    canvas.translate(x, ScreenUtils.dp2px(getContext(), 1.75f));
                    d.draw(canvas);
                    canvas.restore();
                }
            };
            ss.setSpan(span, 0, "[vip]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Cleared before appending, so repeated refreshes do not stack icons and text.
            mAuthTextView.setText("");
            mAuthTextView.append(ss);
            // INVISIBLE rather than GONE keeps the line's space in the layout.
            mAuthTextView.setVisibility(TextUtils.isEmpty(authExplain) ? INVISIBLE : VISIBLE);
            mAttentionNumTextView.setText("关注 " + userInfoBean.attNum);
            mFansNumTextView.setText("粉丝 " + userInfoBean.fansNum);
            mLikeNumTextView.setText("被赞 " + userInfoBean.likeNum);

            // Same button states as in refreshAccountBaseInfo, but here the followed-or-not choice
            // comes from userInfoBean.isAttention(), while the one-way versus friend split reads
            // userInfoBean.user.isAttention(). In edit mode the c999999 color is replaced by the
            // color list that setTextViewEditInfo sets next.
            mIsAttentionView.setVisibility(View.VISIBLE);
            if (isMe) {
                mIsAttentionView.setBackgroundResource(R.drawable.corners_f4f4f4_8_background);
                mIsAttentionView.setTextColor(getResources().getColor(R.color.c999999));
                setTextViewEditInfo();
                mHeaderViewLeft.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (activityRef != null) {
                            activityRef.get().showUserInfoBackgroundActionMenu();
                        }
                    }
                });
            } else {
                if (userInfoBean.isAttention()) {
                    if (userInfoBean.user.isAttention()) {
                        setTextViewAttention();
                    } else {
                        setTextViewFriend();
                    }
                    mIsAttentionView.setBackgroundResource(R.drawable.corners_b4ffffff_8_background);
                    mIsAttentionView.setTextColor(getResources().getColor(R.color.c666666));
                } else {
                    setTextViewUnAttention();
                    mIsAttentionView.setBackgroundResource(R.drawable.corners_ffffff_8_background);
                    mIsAttentionView.setTextColor(getResources().getColor(R.color.vi));

                }
            }
            // Runs last, so the new signature and auth text are in place before the delayed
            // measurement.
            handleText();
        }
    }

    private void setTextViewEditInfo() {
        // Removes the left icon and padding that the follow and friend states add, since the same
        // button switches between states across refreshes.
        mIsAttentionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mIsAttentionView.setCompoundDrawablePadding(0);
        mIsAttentionView.setText("编辑资料");
        mIsAttentionView.setTextColor(getResources().getColorStateList(R.color.sel_title));
    }

    /**
     * Sets only icon, padding and text; the callers choose the text color.
     */
    private void setTextViewAttention() {
        mIsAttentionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mIsAttentionView.setCompoundDrawablePadding(0);
        mIsAttentionView.setText("已关注");
    }

    private void setTextViewUnAttention(){
        // The follow and friend states both carry a left icon with 4dp padding, which the edit and
        // followed states remove again.
        Drawable drawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
        mIsAttentionView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mIsAttentionView.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
        mIsAttentionView.setText("关注");
    }

    private void setTextViewFriend(){
        Drawable drawable = getResources().getDrawable(R.drawable.share_friend_avatar_space);
        mIsAttentionView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mIsAttentionView.setCompoundDrawablePadding(ScreenUtils.dp2px(getContext(), 4));
        mIsAttentionView.setText("好友");
    }

    // After layout, moves the sign text up so it does not overlap the auth text when the header is short
    private void handleText() {
        // Waits a fixed 500ms instead of a layout callback, so it reads whatever sizes the layout
        // passes run by then have measured.
        mHeaderViewRight.postDelayed(new Runnable() {
            @Override
            public void run() {
                int parentHeight = PersonInfoHeadView.this.getMeasuredHeight();
                // The threshold is screen width times 32/45; on a 1080px-wide screen it is 768px,
                // and a header taller than that skips the adjustment.
                int headHeight = ScreenUtils.getScreenWidth(PersonInfoHeadView.this.getContext())*32/45;
                if (parentHeight<=headHeight){
                    int height = mSignTextView.getMeasuredHeight();
                    int authHeight = mAuthTextView.getMeasuredHeight();
                    int endMargin = ScreenUtils.dp2px(PersonInfoHeadView.this.getContext(),36);
                    // signTo is where a vertically centered signature would end; authFrom is where
                    // the auth text begins above a 36dp end margin. At density 3 with parentHeight
                    // 768, signature 60 and auth 48: signTo = 384 + 30 = 414, endMargin = 108,
                    // authFrom = 768 − 108 − 48 = 612, so bottomMargin = 198. If signTo passed
                    // authFrom, the margin would fall back to 36dp.
                    int signTo = (int) (parentHeight*0.5f + height*0.5);
                    int authFrom = parentHeight - endMargin - authHeight;
                    int bottomMargin;
                    if (signTo > authFrom){
                        bottomMargin = endMargin;
                    }else {
                        bottomMargin = authFrom - signTo;
                    }
                    RelativeLayout.LayoutParams params = (LayoutParams) mSignTextView.getLayoutParams();
                    int margin = ScreenUtils.dp2px(PersonInfoHeadView.this.getContext(), 50);
                    // Horizontal margins are fixed at 50dp each, and the top margin is reset to 0.
                    params.setMargins(margin,0,margin,bottomMargin);
                    mSignTextView.setLayoutParams(params);
                }
            }
        },500);
    }
}
