/*
 * Compound view that inflates the mate detail layout and fills it from a GetMateDetailBean: pet
 * avatar, name, age, sex, breed badge, address, content, publisher, time and a review status
 * badge. The listing's status decides whether the collect/comment/share tools row is shown and
 * which of the two time views holds the creation time. Clicks on the tools, the pet icon and the
 * publisher icon are only forwarded to the OnViewClickListener set on the view, and nothing
 * handles them when none is set.
 */
package callara.client.android.petstar.ui.find.mate;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.MateDetailBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MatePetInfoView extends LinearLayout {

    private SimpleDraweeView mIcon;
    private TextView mName;
    private TextView mAge;
    private RoundLetterView mType;
    private View mAddressLayout;
    private View mIntroduceLayout;
    private View mContentLayout;
    private TextView mAddress;
    private TextView mIntroduce;
    private TextView mContent;
    private TextView mPublishname;
    private UserAvatarView mPublishIcon;
    private View mCollectLayout;
    private View mCommentLayout;
    private View mShareLayout;
    private View mToolsLayout;
    private TextView mCollectText;
    private TextView mTimeView;
    private TextView mTimeView2;
    private ImageView mStatusView;

    private OnViewClickListener mOnViewClickListener;

    public MatePetInfoView(Context context) {
        super(context);
        initView();
    }

    public MatePetInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MatePetInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.mate_pet_info_view, this);
        mIcon = (SimpleDraweeView) findViewById(R.id.icon);
        mName = (TextView) findViewById(R.id.nickname);
        // Caps the pet name width at screen width minus 140dp, for example 1080px at density 3
        // gives 1080 - 420 = 660px.
        mName.setMaxWidth(ScreenUtils.getScreenWidth(getContext())-ScreenUtils.dp2px(getContext(),140));
        mAge = (TextView) findViewById(R.id.age);
        mType = (RoundLetterView) findViewById(R.id.type);
        mAddressLayout = findViewById(R.id.address_layout);
        mIntroduceLayout = findViewById(R.id.introduce_layout);
        mContentLayout = findViewById(R.id.content_layout);
        mAddress = (TextView) findViewById(R.id.address);
        mIntroduce = (TextView) findViewById(R.id.introduce);
        mContent = (TextView) findViewById(R.id.content);
        mPublishname = (TextView) findViewById(R.id.publishname);
        // Same cap with 205dp reserved for the publisher name.
        mPublishname.setMaxWidth(ScreenUtils.getScreenWidth(getContext())-ScreenUtils.dp2px(getContext(),205));
        mPublishIcon = (UserAvatarView) findViewById(R.id.publishIcon);
        mCollectLayout = findViewById(R.id.collect_text_layout);
        mCommentLayout = findViewById(R.id.comment_text_layout);
        mShareLayout = findViewById(R.id.share_text_layout);
        mToolsLayout = findViewById(R.id.tools_layout);
        mCollectText = (TextView) findViewById(R.id.collect);
        mTimeView = (TextView) findViewById(R.id.time);
        mTimeView2 = (TextView)findViewById(R.id.time2);
        mStatusView = (ImageView) findViewById(R.id.status);


        // The status badge starts hidden, and bindView shows it only for statuses 1 and 3.
        mStatusView.setVisibility(View.GONE);
        mCollectLayout.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Each forwarded click checks the listener, so a null listener turns these clicks
                // into no-ops.
                if (mOnViewClickListener != null) {
                    mOnViewClickListener.onCollect();
                }
            }
        });

        mCommentLayout.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mOnViewClickListener != null) {
                    mOnViewClickListener.onComment();
                }
            }
        });

        mShareLayout.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mOnViewClickListener != null) {
                    mOnViewClickListener.onShare();
                }
            }
        });

        mIcon.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mOnViewClickListener != null) {
                    mOnViewClickListener.onClickPet();
                }
            }
        });

        mPublishIcon.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mOnViewClickListener != null) {
                    mOnViewClickListener.onClickPublishUser();
                }
            }
        });
    }

    /**
     * Does nothing when bean or mateInfo is null, so the view keeps what an earlier bind showed;
     * pet and user inside mateInfo are dereferenced without checks and must be non-null.
     */
    public void bindView(GetMateDetailBean bean) {
        if (bean != null && bean.mateInfo != null ) {
            MateDetailBean infoBean = bean.mateInfo;
            // Both the collect label and its left drawable follow isCollect, so they always change
            // together.
            mCollectText.setText(bean.isCollect() ? "已收藏" : "收藏");
            ViewUtils.setLeftDrawable(mCollectText, bean.isCollect() ? R.drawable.adopt_collected : R.drawable.adopt_un_collect);
            String avatar = infoBean.pet.icon;
            if(!TextUtils.isEmpty(avatar)) {
                // Only URLs that begin with "http" are turned into the 160 WebP form; other
                // non-empty values and empty strings go to parseUri unchanged.
                if (avatar.indexOf("http") == 0) {
                    avatar = ImageDisplayer.getWebP160PicUrl(avatar);
                }
            }
            mIcon.setImageURI(UriUtils.parseUri(avatar));
            mName.setText(infoBean.pet.name);
            mAge.setText(TimeUtils.getPetAge(infoBean.pet.birthday));
            ViewUtils.setRightDrawable(mName, infoBean.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            // With no breed the badge is not touched and keeps its earlier title and colours.
            if(infoBean.pet.breed != null){
                mType.setTitleText(infoBean.pet.breed.name);
                // The same parsed breed colour, with R.color.vi given as the other argument, is
                // used for both the badge background and its title.
                mType.setBackgroundColor(Helper.parseColor(infoBean.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
                mType.setTitleColor(Helper.parseColor(infoBean.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            }
            

            if (TextUtils.isEmpty(infoBean.address)) {
                mAddressLayout.setVisibility(View.GONE);
            } else {
                mAddressLayout.setVisibility(View.VISIBLE);
                mAddress.setText(infoBean.address);
            }

            // The introduce section is hidden on every bind, whatever the data holds.
            mIntroduceLayout.setVisibility(View.GONE);

            if (TextUtils.isEmpty(infoBean.content)) {
                mContentLayout.setVisibility(View.GONE);
            } else {
                mContentLayout.setVisibility(View.VISIBLE);
                mContent.setText(infoBean.content);
            }
            String avatarUser = infoBean.user.icon;
            if(!TextUtils.isEmpty(avatarUser)) {
                if (avatarUser.indexOf("http") == 0) {
                    avatarUser = ImageDisplayer.getWebP160PicUrl(avatarUser);
                }
            }
            mPublishname.setText(infoBean.user.getDisplayName());
            mPublishIcon.setImageURI(UriUtils.parseUri(avatarUser),infoBean.user.isAuthFlag(),infoBean.user.isAuthFlagSpecial());
            // New params aligned to the parent's right edge are built on each bind, but they are
            // applied only for statuses 1 and 3.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 12dp in pixels, for example 36px at density 3, so status 1 gets an 18px top margin
            // and status 3 gets 36px top and right margins.
            int dp12 = ScreenUtils.dp2px(BaseApplication.app,12);
            // Status 2 hides the badge and shows the tools row, statuses 1 and 3 show their badge
            // with the tools hidden, and any other value hides both.
            if(infoBean.status == 1) {
                params.setMargins(0, dp12/2, 0,  0);
                mStatusView.setLayoutParams(params);
                mStatusView.setBackgroundResource(R.drawable.adopt_in_review_icon);
                mStatusView.setVisibility(View.VISIBLE);
                setCommentLayoutVisible(infoBean, View.GONE);
            }else if(infoBean.status == 2){
                mStatusView.setVisibility(View.GONE);
                setCommentLayoutVisible(infoBean, View.VISIBLE);
            } else if(infoBean.status == 3) {
                params.setMargins(0, dp12, dp12,  0);
                mStatusView.setLayoutParams(params);
                mStatusView.setBackgroundResource(R.drawable.adopt_in_review_fail);
                mStatusView.setVisibility(View.VISIBLE);
                setCommentLayoutVisible(infoBean, View.GONE);
            }else {
                mStatusView.setVisibility(View.GONE);
                setCommentLayoutVisible(infoBean, View.GONE);
            }
        }
    }

    /**
     * Shows or hides the tools row and puts the formatted creation time in mTimeView when it is
     * visible, or in mTimeView2 when it is hidden.
     */
    private void setCommentLayoutVisible(MateDetailBean infoBean,int visible){
        mToolsLayout.setVisibility(visible);
        if(visible == View.VISIBLE){
            mTimeView2.setVisibility(View.GONE);
            mTimeView.setText(TimeUtils.timeFormat(infoBean.createTime));
        }else {
            mTimeView2.setText(TimeUtils.timeFormat(infoBean.createTime));
            mTimeView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null removes forwarding, so later clicks are ignored.
     */
    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.mOnViewClickListener = onViewClickListener;
    }

    /**
     * Callbacks for the five clickable areas, each called with no arguments, so the receiver must
     * already know which listing it is showing.
     */
    public interface OnViewClickListener {

        public void onCollect();

        public void onComment();

        public void onShare();

        public void onClickPet();

        public void onClickPublishUser();
    }
}
