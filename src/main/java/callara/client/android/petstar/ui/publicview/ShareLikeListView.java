/*
 * Draws one row of avatars for the users who liked a share, followed by a count bubble. The static
 * sizes are computed once from the screen width. initView creates one avatar slot per possible
 * position, tagged 0 to mLikeItemMaxNum minus one, plus a TextView tagged mLikeItemMaxNum.
 * bindData fills the slots from shareBean.likes and hides the unused ones. When likeNum exceeds
 * what fits, it hides the last one or two avatars and shows the count bubble, which opens the full
 * like list. The bind flag chooses between a normal image load and a load from Fresco's bitmap
 * memory cache only.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.share.ShareLikesActivity;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShareLikeListView extends LinearLayout {
    /**
     * Computed when the class loads, so BaseApplication.app must already exist. Usable width is
     * the screen minus 48dp, divided by a 28dp pitch (24dp avatar plus a 4dp gap), plus one. On a
     * screen 360 pixels wide at 1 pixel per dp: (360-48)/28 = 11 with integer division, plus 1
     * gives 12 slots.
     */
    public static int mLikeItemMaxNum =  (ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 48))/ScreenUtils.dp2px(BaseApplication.app, 28) + 1;
    public static int mLikeItemWidth = ScreenUtils.dp2px(BaseApplication.app, 24);
    public static int mLikeItemHeight = mLikeItemWidth;
    /**
     * Spreads the usable width evenly across the gaps. In the 360-pixel example: 312/11 = 28,
     * minus 24 leaves a 4-pixel right margin per avatar.
     */
    public static int mLikeDividerWidth = (ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 48)) / (mLikeItemMaxNum - 1) - ScreenUtils.dp2px(BaseApplication.app, 24);
    private LayoutInflater mLayoutInflater;

    public ShareLikeListView(Context context) {
        super(context);
        initView();
    }

    public ShareLikeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        // Each slot's tag is its index, and bindData finds slots by that tag with findViewWithTag.
        for (int i = 0; i < mLikeItemMaxNum; i++) {
            UserAvatarView itemView = (UserAvatarView) mLayoutInflater.inflate(R.layout.share_list_persion_list_item, null);
            LayoutParams params = (LayoutParams) itemView.getLayoutParams();
            // The item is inflated with no parent, so it normally has no layout params yet and new
            // ones are created.
            if (params == null) {
                params = new LayoutParams(mLikeItemWidth, mLikeItemHeight);
            } else {
                params.width = mLikeItemWidth;
                params.height = mLikeItemHeight;
            }
            if(i != mLikeItemMaxNum){
                params.rightMargin = mLikeDividerWidth;
            }
            itemView.setLayoutParams(params);
            itemView.setPressedStateOverlay();
            addView(itemView);
            itemView.setTag(i);
        }
        addMoreview();
    }

    /**
     * The count bubble comes after the avatars and is tagged with the slot count; its text, width
     * and background are set in bindData.
     */
    private void addMoreview() {
        TextView moreView = new TextView(getContext());
        LayoutParams params = new LinearLayout.LayoutParams(mLikeItemWidth, mLikeItemHeight);
        moreView.setLayoutParams(params);
        addView(moreView);
        moreView.setTag(mLikeItemMaxNum);
        moreView.setPadding(0,0,0,0);
        moreView.setTextSize(11);
        moreView.setGravity(Gravity.CENTER);
        moreView.setTextColor(Color.parseColor("#507daf"));
    }

    public void bindData(final Activity activity, final ShareBean shareBean, boolean bind) {
        // A count above 99 needs a bubble two avatars wide, so one fewer avatar slot is available.
        boolean isGreaterThan99 = shareBean.likeNum > 99;
        int likeItemNum = mLikeItemMaxNum - (isGreaterThan99? 1 : 0);

        List<UserBean> shareLikes = shareBean.likes;
        // Counts the likes actually in the list, which can be fewer than likeNum; the loop below
        // shows only these.
        int shareLikesNum = shareBean.likes.size();
        // Full means likeNum is at least the slot count, so one more slot goes to the bubble. With
        // 12 slots: likeNum 8 fills up to 12 avatars; likeNum 50 allows 11 avatars; likeNum 150
        // allows 10.
        final boolean isFull = shareBean.likeNum > mLikeItemMaxNum -1;
        int userAvatarNum = isFull? likeItemNum - 1 : likeItemNum;
        for (int i = 0; i < userAvatarNum; i++) {
            UserAvatarView userAvatarView = (UserAvatarView) findViewWithTag(i);
            if (i < shareLikesNum) {
                final UserBean userBean = shareLikes.get(i);
                userAvatarView.setVisibility(View.VISIBLE);
                final UserBean user = shareLikes.get(i);
                Uri smallUri;
                if(!TextUtils.isEmpty(user.icon)){
                    // Icons starting with "http" are passed through ImageDisplayer.getS60PicUrl,
                    // other icons are parsed as they are, and an empty icon gives a null Uri.
                    if(user.icon.indexOf("http") == 0){
                        smallUri = UriUtils.parseUri(ImageDisplayer.getS60PicUrl(user.icon));
                    }else {
                        smallUri = UriUtils.parseUri(user.icon);
                    }
                }else {
                    smallUri = null;
                }
                if(bind) {
                    userAvatarView.setImageURI(smallUri, user.isAuthFlag(), user.isAuthFlagSpecial());
                }else {
                    if(smallUri != null){
                        // Only show the avatar if it is already in the memory cache
                        PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco.newDraweeControllerBuilder();
                        ImageRequest cacheRequest = ImageRequestBuilder.newBuilderWithSource(smallUri)
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE)
                                .build();
                        draweeControllerBuilder.setImageRequest(cacheRequest);
                        // Reusing the slot's current controller lets Fresco update it rather than
                        // start over.
                        draweeControllerBuilder.setOldController(userAvatarView.getController());
                        userAvatarView.setController(draweeControllerBuilder.build());
                    }else {
                        userAvatarView.setImageURI(null, user.isAuthFlag(), user.isAuthFlagSpecial());
                    }
                }
                userAvatarView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        UserSpaceActivity.launch(activity,userBean.uid,userBean);
                    }
                });
                userAvatarView.setRightBottomIcon(user.isAuthFlag(), user.isAuthFlagSpecial());
            } else {
                userAvatarView.setVisibility(View.GONE);
            }
        }
        // The isFull branch below decides the last one or two slots, which the loop above skips
        // when the row is full.
        TextView moreLayout = (TextView) findViewWithTag(mLikeItemMaxNum);
        if (isFull) {
            UserAvatarView lastLike = (UserAvatarView) findViewWithTag(mLikeItemMaxNum - 1);
            UserAvatarView last2Like = (UserAvatarView) findViewWithTag(mLikeItemMaxNum - 2);
            // When full, the last avatar slot is always hidden, and the bubble takes its place.
            lastLike.setVisibility(View.GONE);
            moreLayout.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ShareLikesActivity.launch(activity, shareBean);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12089));
                }
            });

            moreLayout.setVisibility(View.VISIBLE);
            // Counts longer than six digits are capped: 1234567 shows "999999+", while 150 shows
            // "150".
            String likeNum = String.valueOf(shareBean.likeNum).length() > 6 ? "999999+" : String.valueOf(shareBean.likeNum);
            moreLayout.setText(likeNum);
            if (isGreaterThan99) {
                // The bubble spans two avatar widths plus 4dp, so the second-to-last avatar is
                // hidden as well.
                moreLayout.getLayoutParams().width = mLikeItemWidth * 2 + ScreenUtils.dp2px(getContext(), 4);
                moreLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_corners_stroke_gray_share_like_bg));
                last2Like.setVisibility(View.GONE);
            } else {
                moreLayout.getLayoutParams().width = mLikeItemWidth;
                moreLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_corners_stroke_gray_share_like_bg));
                // That slot shows only if the list has a like for it. For example, with 12 slots,
                // likeNum 50 and 5 likes in the list, index 10 is not below 5, so the slot is
                // hidden.
                last2Like.setVisibility(mLikeItemMaxNum - 2 < shareLikesNum ? View.VISIBLE : View.GONE);
            }
        } else {
            moreLayout.setVisibility(View.GONE);
        }
        // The whole row is hidden when the likes list is empty, even if likeNum is positive.
        setVisibility(shareLikesNum > 0 ? View.VISIBLE : View.GONE);
    }


}
