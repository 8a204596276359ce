/*
 * Shows a square user avatar with a badge from the same layout, whose image depends on two flags
 * and on the view's measured width. setRightBottomIcon stores the flags, and onMeasure applies
 * them again at the end of every pass, after sizing the badge to 30% of the width. A badge chosen
 * before layout, while the width is still 0 and therefore gets the small icon, is corrected once
 * the real width is known.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;

public class UserAvatarView extends FrameLayout {
	private Context mContext;
	private SimpleDraweeView mAvatarView;
	private ImageView mVipIconView;
	private boolean isAuthFlag;
	private boolean isAuthFlagSpecial;
	/**
	 * Shared by all instances and computed once from the first context's density: 40dp and 56dp in
	 * pixels, the bounds between the small, middle and big badges.
	 */
	private static int sWidthMid;
	private static int sWidthMax;

	public UserAvatarView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public UserAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public UserAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		if (sWidthMid == 0) {
			sWidthMid = ScreenUtils.dp2px(mContext, 40);
		}
		if (sWidthMax == 0){
			sWidthMax = ScreenUtils.dp2px(mContext, 56);
		}
		LayoutInflater.from(getContext()).inflate(R.layout.view_user_avatar, this);
		mAvatarView = (SimpleDraweeView) findViewById(R.id.avatar);
		mVipIconView = (ImageView) findViewById(R.id.vip_icon);
		// Keeps the avatar square, width to height 1:1.
		mAvatarView.setAspectRatio(1.0f);
	}

	/**
	 * Replaces the avatar's hierarchy with a circular, fit-to-bounds one: no fade, a default
	 * placeholder and failure image, and a circular overlay drawn while pressed.
	 */
	public void setPressedStateOverlay() {
		GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
		GenericDraweeHierarchy hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
				.setFadeDuration(0).setFailureImage(getResources().getDrawable(R.drawable.default_persion_small), ScalingUtils.ScaleType.FIT_XY)
				.setPlaceholderImage(getResources().getDrawable(R.drawable.default_persion_small), ScalingUtils.ScaleType.FIT_XY)
				.setRoundingParams(new RoundingParams().setRoundAsCircle(true))
				.setPressedStateOverlay(getResources().getDrawable(R.drawable.circle_clickoverlay))
				.build();
		mAvatarView.setHierarchy(hierarchy);
	}

	public void setImageURI(Uri uri, boolean isAuthFlag, boolean isAuthFlagSpecial) {
		mAvatarView.setImageURI(uri);
		setRightBottomIcon(isAuthFlag, isAuthFlagSpecial);
	}

	public void setRightBottomIcon(boolean isAuthFlag, boolean isAuthFlagSpecial){
		this.isAuthFlag = isAuthFlag;
		this.isAuthFlagSpecial = isAuthFlagSpecial;
		// The special flag wins over the normal one. Example at 2x density, where the bounds are
		// 80px and 112px: width 60 gives small, 112 gives middle because only widths above 112 get
		// big, and 120 gives big.
		if (isAuthFlagSpecial){
			mVipIconView.setImageResource(R.drawable.expert_vip_icon);
			mVipIconView.setVisibility(VISIBLE);
		} else if (isAuthFlag){
			if (this.getMeasuredWidth() < sWidthMid){
				mVipIconView.setImageResource(R.drawable.user_vip_icon_small);
			} else if (this.getMeasuredWidth() > sWidthMax){
				mVipIconView.setImageResource(R.drawable.user_vip_icon_big);
			} else {
				mVipIconView.setImageResource(R.drawable.user_vip_icon_middle);
			}
			mVipIconView.setVisibility(VISIBLE);
		} else {
			mVipIconView.setVisibility(GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The badge takes 30% of the avatar width
		int vipWith = this.getMeasuredWidth() * 3 / 10;
		ViewGroup.LayoutParams vipParams = mVipIconView.getLayoutParams();
		// The second measure runs only when the badge size actually changed, so a stable layout
		// costs a single pass.
		if (vipParams.width != vipWith || vipParams.height != vipWith) {
			vipParams.width = vipWith;
			vipParams.height = vipWith;
			// Measure the children again so the badge uses its new size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// Runs after the width is final, so the small, middle or big badge is chosen from the
		// measured size rather than the 0 width before layout.
		setRightBottomIcon(isAuthFlag, isAuthFlagSpecial);
	}

    public DraweeController getController() {
        return mAvatarView.getController();
    }

    public void setController(DraweeController draweeController) {
        mAvatarView.setController(draweeController);
    }
}
