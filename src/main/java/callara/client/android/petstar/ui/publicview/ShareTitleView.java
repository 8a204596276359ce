/*
 * Builds the header bar of a shared post: the author's avatar, nickname and location, a
 * follow-state button, an optional pet block, and a recommend badge that only party-mode instances
 * can show. The constructors inflate the layout and create one click listener. setUp then binds a
 * ShareBean, attaches that listener to this view and to the pet views, and loads both avatars
 * through Fresco; each load posts a HeadImgSetEvent once its final image is set.
 * refreshShareAttentionData can be called again later to redraw just the follow button, and clicks
 * are routed by view id to the OnShareTitleViewListener given to setShareTitleClickListener.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.events.push.HeadImgSetEvent;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShareTitleView extends RelativeLayout {
    /**
     * Receives routed clicks; it is null until setShareTitleClickListener is called, and while it
     * is null every click is ignored.
     */
    private OnShareTitleViewListener mListener;
    public View rootView;
    private TextView location;
    private TextView name;
    private UserAvatarView userIcon;
    private TextView attention;
    private View petLayout;
    private SimpleDraweeView petIcon;
    private TextView petName;
    private TextView petType;
    private TextView recommend;

    // Qualified so it is not taken for the inherited View.OnClickListener
    private callara.client.android.petstar.ui.publicview.OnClickListener clickListener;
    /**
     * Set only by the two-argument constructor, so with any other constructor it stays false and
     * the recommend badge never shows.
     */
    private boolean isParty;

    public ShareTitleView(Context context) {
        super(context);
        // In the layout editor nothing is inflated, so every child field stays null and setUp
        // cannot be called there.
        if (!isInEditMode()) {
            initView();
        }
    }

    public ShareTitleView(Context context, boolean isParty) {
        super(context);
        if (!isInEditMode()) {
            this.isParty = isParty;
            initView();
        }
    }

    public ShareTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.share_list_item_info_bar, this);
        rootView = findViewById(R.id.info_layout);
        location = (TextView) findViewById(R.id.location);
        name = (TextView) findViewById(R.id.user_name);
        userIcon = (UserAvatarView) findViewById(R.id.user_icon);
        attention = (TextView) findViewById(R.id.attention);
        petLayout = findViewById(R.id.pet_info_layout);
        petIcon = (SimpleDraweeView) findViewById(R.id.pet_icon);
        petName = (TextView) findViewById(R.id.pet_name);
        petType = (TextView) findViewById(R.id.pet_type);

        LongToShortView user1 = (LongToShortView) findViewById(R.id.user_item_1);
        recommend = (TextView) findViewById(R.id.recommend);
        // Both user items get a minimum short width of 56dp, converted to pixels for the current
        // screen density.
        user1.setShortViewMinWidth(ScreenUtils.dp2px(getContext(), 56));
        LongToShortView user2 = (LongToShortView) findViewById(R.id.user_item_2);
        user2.setShortViewMinWidth(ScreenUtils.dp2px(getContext(), 56));
        // Initial badge state before any bean is bound; setUp recomputes it from the bean.
        recommend.setVisibility(isParty ? View.VISIBLE : View.GONE);
        clickListener = new callara.client.android.petstar.ui.publicview.OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mListener != null) {
                    if (v.getId() == attention.getId()) {
                        mListener.onClickAttention(v);
                    } else if (petName.getId() == v.getId() || petIcon.getId() == v.getId() || petType.getId() == v.getId()) {
                        mListener.onClickPet(v);
                    } else if (ShareTitleView.this.getId() == v.getId() || rootView.getId() == v.getId()) {
                        mListener.onClickShareTitle(v);
                    }
                }
            }
        };
    }

    public void setShareTitleClickListener(OnShareTitleViewListener listener) {
        mListener = listener;
    }

    public void setUp(ShareBean shareBean) {
        // Convenience form: hideAttention is true, so the follow button is hidden and the 0
        // account uid is never used.
        setUp(shareBean, 0L, true);
    }

    public void setUp(final ShareBean shareBean, long accountUid, boolean hideAttention) {
        // Listeners are attached on every bind rather than in initView; attaching the same
        // listener again just replaces it.
        this.setOnClickListener(clickListener);
        petName.setOnClickListener(clickListener);
        // shareBean and shareBean.user must be non-null, since both are dereferenced without
        // checks.
        name.setText(shareBean.user.nickName);
        petType.setOnClickListener(clickListener);
        petIcon.setOnClickListener(clickListener);
        location.setText(shareBean.address);
        if (!hideAttention) {
            refreshShareAttentionData(shareBean, accountUid);
        } else {
            attention.setVisibility(GONE);
        }

        // When the avatar's final image is set, a HeadImgSetEvent is posted on the common event
        // bus for any subscriber; the URL comes from ImageDisplayer.getWebP160PicUrl.
        DraweeController userController = Fresco.newDraweeControllerBuilder().setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                HeadImgSetEvent headImgSetEvent = new HeadImgSetEvent();
                EventBusUtil.getInstance().getCommonEventBus().post(headImgSetEvent);
            }
        }).setUri(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareBean.user.icon))).build();
        // Badge flags are stored before the controller is set; UserAvatarView re-applies them on
        // each measure pass, so the badge size follows the final avatar width.
        userIcon.setRightBottomIcon(shareBean.user.isAuthFlag(), shareBean.user.isAuthFlagSpecial());
        userIcon.setController(userController);

        // Needs both recommend == 1 on the bean and party mode; for example, recommend 1 with
        // isParty false stays GONE.
        recommend.setVisibility(shareBean.recommend == 1 && isParty ? View.VISIBLE : View.GONE);
        // A pet with id 0 is treated like no pet, and the whole pet block is hidden.
        if (shareBean.pet != null && shareBean.pet.id != 0) {
            petLayout.setVisibility(View.VISIBLE);
            DraweeController petController = Fresco.newDraweeControllerBuilder().setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        ImageInfo imageInfo,
                        Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    HeadImgSetEvent headImgSetEvent = new HeadImgSetEvent();
                    EventBusUtil.getInstance().getCommonEventBus().post(headImgSetEvent);
                }
            }).setUri(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(shareBean.pet.icon))).build();
            petIcon.setController(petController);
            petName.setText(shareBean.pet.name);
            petName.setVisibility(View.VISIBLE);
            // The sex icon is set on the right of petType even when the breed is missing and
            // petType is hidden below.
            ViewUtils.setRightDrawable(petType, shareBean.pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            if (shareBean.pet.breed != null) {
                petType.setText(shareBean.pet.breed.name);
                // The breed's color string becomes the text color; 0x0, the second argument, is
                // fully transparent when used as an ARGB color.
                petType.setTextColor(Helper.parseColor(shareBean.pet.breed.color, 0x0));
                petType.setVisibility(VISIBLE);
            } else {
                petType.setVisibility(GONE);
            }
        } else {
            petLayout.setVisibility(View.GONE);
        }
    }

    public void refreshUserNickname(String nickName) {
        name.setText(nickName);
    }

    /**
     * The button is hidden when the post's author is the given account (uid equal to accountUid)
     * or a special admin; otherwise it takes one of three states. A true bean.isAttention() gives
     * the gray style, and within it bean.user.isAttention() picks setTextViewAttention over
     * setTextViewFriend; a false bean.isAttention() gives the colored setTextViewUnAttention
     * style.
     */
    public void refreshShareAttentionData(final ShareBean bean, long accountUid) {
        if (bean.user.uid != accountUid && !UserController.getInstance().isSpecialUserAdmin(bean.user.uid)) {
            if (bean.isAttention()) {
                attention.setVisibility(VISIBLE);
                attention.setBackgroundResource(R.drawable.corners_stroke_gray_transparent_bg_small);
                attention.setTextColor(getResources().getColor(R.color.c999999));
                if (bean.user.isAttention()) {
                    setTextViewAttention();
                } else {
                    setTextViewFriend();
                }
                // The listener is attached only in the visible branches; the hidden branch leaves
                // any earlier listener in place.
                attention.setOnClickListener(clickListener);
            } else {
                attention.setVisibility(VISIBLE);
                attention.setBackgroundResource(R.drawable.corners_stroke_vi_transparent_bg_small);
                attention.setTextColor(getResources().getColor(R.color.vi));
                setTextViewUnAttention();
                attention.setOnClickListener(clickListener);
            }
        } else {
            attention.setVisibility(GONE);
        }
    }

    /**
     * The same TextView switches between states, so each setter resets the gravity, padding and
     * compound drawables the others may have set; here the left icon and the 12dp padding are
     * cleared.
     */
    private void setTextViewAttention() {
        attention.setGravity(Gravity.CENTER);
        attention.setPadding(0, 0, 0, 0);
        attention.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        attention.setText("已关注");
    }

    /**
     * Adds a left icon with 12dp of left padding, centered vertically; setTextViewFriend differs
     * only in its drawable and text.
     */
    private void setTextViewUnAttention() {
        Drawable unAttentionDrawable = getResources().getDrawable(R.drawable.share_addfriend_avatar);
        attention.setGravity(Gravity.CENTER_VERTICAL);
        attention.setCompoundDrawablesWithIntrinsicBounds(unAttentionDrawable, null, null, null);
        attention.setPadding(ScreenUtils.dp2px(getContext(),12), 0, 0, 0);
        attention.setText("关注");
    }

    private void setTextViewFriend(){
        Drawable unAttentionDrawable = getResources().getDrawable(R.drawable.share_friend_avatar);
        attention.setGravity(Gravity.CENTER_VERTICAL);
        attention.setCompoundDrawablesWithIntrinsicBounds(unAttentionDrawable, null, null, null);
        attention.setPadding(ScreenUtils.dp2px(getContext(),12), 0, 0, 0);
        attention.setText("好友");
    }

    /**
     * Implemented by the host; each method receives the clicked view, which for onClickPet can be
     * the pet name, icon or type view.
     */
    public interface OnShareTitleViewListener {
        void onClickShareTitle(View view);
        void onClickAttention(View view);
        void onClickPet(View view);
    }
}
