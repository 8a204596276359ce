/*
 * A compound LinearLayout that inflates the adoption detail layout, looks up its child views once
 * when constructed, and fills them from a GetAdoptDetailBean each time bindView is called. Taps on
 * the collect, comment and share rows, the pet icon and the publisher avatar are passed on to an
 * optional OnViewClickListener, which is read at tap time, so it can be set before or after
 * binding. In bindView, optional rows with empty text are hidden, and the status code picks the
 * status badge. Through setCommentLayoutVisible, the status also decides whether the tools row or
 * the second time label shows the creation time.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdoptPetInfoView extends LinearLayout {

    private SimpleDraweeView mIcon;
    private TextView mName;
    private RoundLetterView mType;

    private TextView mAge;

    private TextView mSterilization;
    private TextView mImmunity;
    private TextView mInDisinfestation;

    private TextView mAddress;
    private TextView mIntroduce;

    private TextView mContent;

    private TextView mPublishname;
    private UserAvatarView mPublishIcon;

    private TextView mCollectText;
    private TextView mTimeView;
    private TextView mTimeView2;
    private ImageView mStatusView;

    private LinearLayout mAddressLayout;
    private LinearLayout mIntroduceLayout;
    private LinearLayout mContentLayout;

    private LinearLayout mCollectLayout;
    private LinearLayout mCommentLayout;
    private LinearLayout mShareLayout;
    private View mToolsLayout;

    /**
     * Stays null until setOnViewClickListener is called; every click handler checks it for null,
     * so taps before then do nothing.
     */
    private OnViewClickListener mOnViewClickListener;

    /**
     * All three constructors run initView, so the child views exist whether the view is built in
     * code or from XML.
     */
    public AdoptPetInfoView(Context context) {
        super(context);
        initView();
    }

    public AdoptPetInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AdoptPetInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's children directly to this view;
        // every findViewById call below depends on this running first.
        LayoutInflater.from(getContext()).inflate(R.layout.adopt_pet_info_view, this);

        mIcon = (SimpleDraweeView)findViewById(R.id.icon);
        mName = (TextView)findViewById(R.id.nickname);
        // Caps the pet name at the screen width minus 140dp. For example, on a 1080px-wide screen
        // where 140dp converts to 420px, the cap is 660px.
        mName.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        mAge = (TextView)findViewById(R.id.age);
        mType = (RoundLetterView)findViewById(R.id.type);
        mSterilization = (TextView)findViewById(R.id.sterilization);
        mImmunity = (TextView)findViewById(R.id.immunity);
        mInDisinfestation = (TextView)findViewById(R.id.inDisinfestation);

        mAddressLayout = (LinearLayout)findViewById(R.id.address_layout);
        mIntroduceLayout = (LinearLayout)findViewById(R.id.introduce_layout);

        mContentLayout = (LinearLayout)findViewById(R.id.content_layout);

        mAddress = (TextView)findViewById(R.id.address);
        mIntroduce = (TextView)findViewById(R.id.introduce);
        mContent = (TextView)findViewById(R.id.content);

        mPublishname = (TextView)findViewById(R.id.publishname);
        // The publisher name gets a tighter cap than the pet name: the screen width minus 205dp.
        mPublishname.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 205));
        mPublishIcon = (UserAvatarView)findViewById(R.id.publishIcon);

        mCollectLayout = (LinearLayout)findViewById(R.id.collect_text_layout);
        mCommentLayout = (LinearLayout)findViewById(R.id.comment_text_layout);
        mShareLayout = (LinearLayout)findViewById(R.id.share_text_layout);
        mToolsLayout = findViewById(R.id.tools_layout);
        mCollectText = (TextView) findViewById(R.id.collect);
        mTimeView = (TextView) findViewById(R.id.time);
        mTimeView2 = (TextView) findViewById(R.id.time2);
        mStatusView = (ImageView) findViewById(R.id.status);
        // The badge starts hidden; bindView shows it only for status 1, 3 or 4.
        mStatusView.setVisibility(View.GONE);
        // The five tap targets below all use the same pattern, each forwarding to its own callback
        // on the current listener.
        mCollectLayout.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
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
     * Returns without changing anything when the bean or its adoptInfo is null, so earlier content
     * stays on screen. infoBean.pet and infoBean.user are read without null checks, so callers
     * must supply both.
     */
    public void bindView(GetAdoptDetailBean bean) {
        if (bean == null || bean.adoptInfo == null) {
            return;
        }
        AdoptDetailBean infoBean = bean.adoptInfo;
        // The collected flag sets both the label text and the matching left drawable, so the two
        // always agree.
        mCollectText.setText(bean.isCollect() ? "已收藏" : "收藏");
        ViewUtils.setLeftDrawable(mCollectText, bean.isCollect()
                ? R.drawable.adopt_collected : R.drawable.adopt_un_collect);

        String avatar = infoBean.pet.icon;
        // Only values that start with "http" (which includes "https") are rewritten through
        // getWebP160PicUrl; empty or other values go to parseUri unchanged.
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        mIcon.setImageURI(UriUtils.parseUri(avatar));

        mName.setText(infoBean.pet.name);
        mAge.setText(TimeUtils.getPetAge(infoBean.pet.birthday));
        // Any pet for which isBoy is false gets the girl drawable.
        ViewUtils.setRightDrawable(mName, infoBean.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
        // The breed tag is only updated when a breed exists. Rebinding a pet without a breed
        // leaves the previous breed's text and colours in place.
        if (infoBean.pet.breed != null) {
            mType.setTitleText(infoBean.pet.breed.name);
            // The background and the title get the same colour, parsed from the breed colour with
            // R.color.vi passed as the default.
            mType.setBackgroundColor(Helper.parseColor(infoBean.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            mType.setTitleColor(Helper.parseColor(infoBean.pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
        }

        // Each health tag is hidden when its text is empty, so no blank tag shows.
        if (TextUtils.isEmpty(infoBean.getSterilization())) {
            mSterilization.setVisibility(View.GONE);
        } else {
            mSterilization.setVisibility(View.VISIBLE);
            mSterilization.setText(infoBean.getSterilization());
        }

        if (TextUtils.isEmpty(infoBean.getImmunity())) {
            mImmunity.setVisibility(View.GONE);
        } else {
            mImmunity.setVisibility(View.VISIBLE);
            mImmunity.setText(infoBean.getImmunity());
        }

        if (TextUtils.isEmpty(infoBean.getInDisinfestation())) {
            mInDisinfestation.setVisibility(View.GONE);
        } else {
            mInDisinfestation.setVisibility(View.VISIBLE);
            mInDisinfestation.setText(infoBean.getInDisinfestation());
        }

        // For address, introduction and content, the whole row layout is toggled, not just its
        // TextView, so any label in the row hides as well.
        if (TextUtils.isEmpty(infoBean.address)) {
            mAddressLayout.setVisibility(View.GONE);
        } else {
            mAddressLayout.setVisibility(View.VISIBLE);
            mAddress.setText(infoBean.address);
        }

        if (TextUtils.isEmpty(infoBean.introduce)) {
            mIntroduceLayout.setVisibility(View.GONE);
        } else {
            mIntroduceLayout.setVisibility(View.VISIBLE);
            mIntroduce.setText(infoBean.introduce);
        }

        if (TextUtils.isEmpty(infoBean.content)) {
            mContentLayout.setVisibility(View.GONE);
        } else {
            mContentLayout.setVisibility(View.VISIBLE);
            mContent.setText(infoBean.content);
        }

        // The publisher avatar follows the same "http" prefix rule as the pet icon.
        String avatarUser = infoBean.user.icon;
        if (!TextUtils.isEmpty(avatarUser) && avatarUser.indexOf("http") == 0) {
            avatarUser = ImageDisplayer.getWebP160PicUrl(avatarUser);
        }
        mPublishname.setText(infoBean.user.getDisplayName());
        // The two auth flags go to the avatar view along with the image.
        mPublishIcon.setImageURI(UriUtils.parseUri(avatarUser), infoBean.user.isAuthFlag(), infoBean.user.isAuthFlagSpecial());

        // New params are built on every bind, so margins from an earlier status do not carry over.
        // Being RelativeLayout params, they only take effect if the badge's parent is a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // If 12dp converts to 33px, status 1 gets a top margin of 33 / 2 = 16px (integer division)
        // and no right margin, while statuses 3 and 4 get 33px at both the top and the right.
        int dp12 = ScreenUtils.dp2px(BaseApplication.app, 12);
        // status: 1 in review, 2 published, 3 review failed, 4 adopted
        if (infoBean.status == 1) {
            params.setMargins(0, dp12 / 2, 0, 0);
            mStatusView.setLayoutParams(params);
            mStatusView.setBackgroundResource(R.drawable.adopt_in_review_icon);
            mStatusView.setVisibility(View.VISIBLE);
            setCommentLayoutVisible(infoBean, View.GONE);
        } else if (infoBean.status == 2) {
            mStatusView.setVisibility(View.GONE);
            setCommentLayoutVisible(infoBean, View.VISIBLE);
        } else if (infoBean.status == 3) {
            params.setMargins(0, dp12, dp12, 0);
            mStatusView.setLayoutParams(params);
            mStatusView.setBackgroundResource(R.drawable.adopt_in_review_fail);
            mStatusView.setVisibility(View.VISIBLE);
            setCommentLayoutVisible(infoBean, View.GONE);
        } else if (infoBean.status == 4) {
            params.setMargins(0, dp12, dp12, 0);
            mStatusView.setLayoutParams(params);
            mStatusView.setBackgroundResource(R.drawable.adopt_deal);
            mStatusView.setVisibility(View.VISIBLE);
            setCommentLayoutVisible(infoBean, View.VISIBLE);
        } else {
            mStatusView.setVisibility(View.GONE);
            setCommentLayoutVisible(infoBean, View.GONE);
        }
    }

    /**
     * Exactly one of the two time labels carries the creation time. When tools are visible,
     * mTimeView gets the text and mTimeView2 is hidden; any other visibility value, including
     * INVISIBLE, takes the else branch. mTimeView's own visibility is never changed here.
     */
    private void setCommentLayoutVisible(AdoptDetailBean infoBean, int visibility) {
        mToolsLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mTimeView2.setVisibility(View.GONE);
            mTimeView.setText(TimeUtils.timeFormat(infoBean.createTime));
        } else {
            mTimeView2.setText(TimeUtils.timeFormat(infoBean.createTime));
            mTimeView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can be called at any time; passing null stops taps from being forwarded.
     */
    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.mOnViewClickListener = onViewClickListener;
    }

    /**
     * One callback for each tap target: the collect, comment and share rows, the pet icon and the
     * publisher avatar.
     */
    public interface OnViewClickListener {
        void onCollect();
        void onComment();
        void onShare();
        void onClickPet();
        void onClickPublishUser();
    }
}
