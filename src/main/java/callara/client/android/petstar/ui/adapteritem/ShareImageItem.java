/*
 * Binds one ShareBean to a list row for an image share: the image view, the list of users who
 * liked it, the review list with a "more" link, like/comment/share buttons, and the post text.
 * When the share belongs to an activity, the text gets a clickable "#title# " prefix. onBindViews
 * looks up child views once; onUpdateViews (also rerun by refreshData) fills them from the model;
 * bindReviewData and bindLikeData refresh one section each without a full rebind. Taps pass
 * through two listener fields to abstract hooks, so this class only draws and animates while a
 * subclass carries out the actual like, comment, share or navigation. Two AnimatorSet fields keep
 * the running heart animations so that starting one cancels whatever is still playing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ClickableSpanTextViewOnTouchListener;
import callara.client.android.petstar.ui.publicview.ImageShareView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ShareLikeListView;
import callara.client.android.petstar.ui.publicview.ShareReviewListView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;

/**
 * Subclasses supply the hosting Activity, the load-full flag passed to the image and liker list,
 * and a handler for each user action.
 */
public abstract class ShareImageItem extends AdapterItem<ShareBean> {

    private ImageShareView content;
    private TextView time;
    private TextView shareContent;

    private TextView like;
    private TextView comment;
    private TextView share;


    private View heart;
    private View heartLeft;
    private View heartRight;

    /**
     * Last started like and unlike animations; both are cancelled before either kind starts again,
     * so rapid taps never leave two heart animations playing on the same views.
     */
    private AnimatorSet mShowLikeAnimatorSet;
    private AnimatorSet mHideLikeAnimatorSet;

    private TextView moreReview;
    private ShareReviewListView reviewListLayout;
    private ShareLikeListView likesUserListLayout;

    /**
     * Only exposed through the getters below; nothing in this class reads them.
     */
    private View topFlag;
    private View bottomFlag;

    @Override
    public int getLayoutResId() {
        return R.layout.share_list_item_image;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        content = (ImageShareView) root.findViewById(R.id.image);
        time = (TextView) root.findViewById(R.id.time);
        shareContent = (TextView) root.findViewById(R.id.share_content);
        likesUserListLayout = (ShareLikeListView) root.findViewById(R.id.horizontal_user_list);
        reviewListLayout = (ShareReviewListView) root.findViewById(R.id.three_review_list);

        like = (TextView) root.findViewById(R.id.like_text);
        comment = (TextView) root.findViewById(R.id.comment_text);
        share = (TextView) root.findViewById(R.id.share_text);

        moreReview = (TextView) root.findViewById(R.id.more_review);

        heart = root.findViewById(R.id.share_like_heart);
        heartLeft = root.findViewById(R.id.share_like_heart_left);
        heartRight = root.findViewById(R.id.share_like_heart_right);

        topFlag = root.findViewById(R.id.topFlag);
        bottomFlag = root.findViewById(R.id.bottomFlag);

        // Hidden on every bind, and no code in this class makes it visible again.
        time.setVisibility(View.GONE);
        // Lets code that only holds the row view get back to this item and call its public refresh
        // methods.
        root.setTag(this);
    }

    @Override
    public void onUpdateViews(final ShareBean model, int position) {
        super.onUpdateViews(model, position);

        content.setupShareBean(model, isLoadFull());
        content.setOnShareViewListener(mOnShareViewListener);
        // The liker list is shown only when likes is non-null and non-empty; otherwise it is
        // hidden and bindData is skipped.
        if(model.likes != null && !model.likes.isEmpty()){
            likesUserListLayout.setVisibility(View.VISIBLE);
            likesUserListLayout.bindData(getActivity(),model,isLoadFull());
        }else{
            likesUserListLayout.setVisibility(View.GONE);
        }

        // The like button icon follows the model's current like state; taps below do not change
        // the model, so the icon is corrected here on the next bind.
        if(model.isLike()){
            ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
        }else{
            ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
        }
        bindReviewData(model);
        // Listeners are reassigned on every bind; they read the model field inherited by this item
        // rather than this method's parameter, so a recycled row acts on the bean bound most
        // recently.
        moreReview.setOnClickListener(mOnClickListener);
        comment.setOnClickListener(mOnClickListener);
        like.setOnClickListener(mOnClickListener);
        if (model.activity != null) {
            // 话题分享
            String content = model.content;
            // Newlines are stripped only from non-empty text; null or empty content is left as it
            // is.
            if (!TextUtils.isEmpty(content)) {
                content = StringUtils.filterNewline(content);
            }

            // 活动标签
            SimplifySpanBuild mSimplifySpanBuild = new SimplifySpanBuild(BaseApplication.app, shareContent);
            // For an activity titled "Cute Cats" this unit reads "#Cute Cats# " in color c507daf,
            // with clickoverlay as its pressed background, and tapping it calls onClickParty with
            // the model and its activity.
            SpecialTextUnit partyTopicUnit = new SpecialTextUnit("#" + model.activity.title + "# ");
            partyTopicUnit.setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {

                @Override
                public void onClick(TextView tv, String clickText) {
                    onClickParty(model, model.activity);
                }

            }).setPressBgColor(BaseApplication.app.getResources().getColor(R.color.clickoverlay)))
                    .setSpecialTextColor(BaseApplication.app.getResources().getColor(R.color.c507daf));

            // 构架
            mSimplifySpanBuild.appendSpecialUnit(partyTopicUnit);// 话题
            mSimplifySpanBuild.appendNormalText(content);// 正常评论内容
            // 显示
            shareContent.setText(mSimplifySpanBuild.build());
            shareContent.setVisibility(View.VISIBLE);
            // The span's click handling depends on this touch listener; without it the "#title#"
            // prefix would only be colored text.
            shareContent.setOnTouchListener(new ClickableSpanTextViewOnTouchListener());

        } else { // 正常分享
            // Ordinary shares show their text only when it is non-empty; otherwise the text view
            // is hidden.
            if (!TextUtils.isEmpty(model.content)) {
                shareContent.setText(model.content);
                shareContent.setVisibility(View.VISIBLE);
            } else {
                shareContent.setVisibility(View.GONE);
            }
        }
        share.setOnClickListener(mOnClickListener);
    }

    /**
     * Redraws the review list, then shows the "View all N comments" link only when reviewNum
     * exceeds ShareReviewListView.mReviewItemMaxNum; if that limit were 3 and reviewNum 5, the
     * link would read "查看所有5条评论", and with reviewNum 3 it would be hidden.
     */
    public void bindReviewData(ShareBean model){
        if (reviewListLayout != null) {
            reviewListLayout.bindData(getActivity(),model);
            moreReview.setVisibility(model.reviewNum > ShareReviewListView.mReviewItemMaxNum ? View.VISIBLE : View.GONE);
            moreReview.setText(String.format("查看所有%d条评论", model.reviewNum));
        }
    }

    /**
     * Refreshes just the liker list and the like icon. Unlike onUpdateViews, it calls bindData
     * even when the list is hidden because likes is empty.
     */
    public void bindLikeData(ShareBean model){
        if (likesUserListLayout != null){
            likesUserListLayout.setVisibility(model.likes != null && !model.likes.isEmpty() ? View.VISIBLE : View.GONE);
            likesUserListLayout.bindData(getActivity(),model,isLoadFull());
            if(model.isLike()){
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
            }else{
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
            }
        }
    }

    public View getBottomFlag() {
        return bottomFlag;
    }

    public View getTopFlag() {
        return topFlag;
    }

    /**
     * Rebinds the whole row from the model and position stored by the last bind, for use after the
     * bean has been changed in place.
     */
    public void refreshData() {
        onUpdateViews(model, position);
    }

    /**
     * Handles taps on the image view itself.
     */
    private ImageShareView.OnShareViewListener mOnShareViewListener = new ImageShareView.OnShareViewListener() {
        @Override
        public void onClickContent(View v) {
            ShareImageItem.this.onClickContent(model);
        }

        @Override
        public void onClickLike(View v) {
            // A like gesture on the image plays the image's own animation and lights the icon, but
            // calls onClickLike only when the share is not yet liked, so repeating the gesture
            // never unlikes.
            if(!InterceptUtils.interceptAvatar()){
                content.showLikeAnim();

                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
                if(!model.isLike())
                    ShareImageItem.this.onClickLike(model);
            }
        }
    };

    /**
     * Dispatches by comparing the tapped view's id against the four buttons bound in onBindViews.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClickNotFast(View v) {
            if (v.getId() == like.getId()) {
                if (!InterceptUtils.interceptAvatar()) {
                    // The like button toggles: a liked share plays the splitting-heart animation
                    // and calls onClickUnLike, otherwise the floating-heart animation plays and
                    // onClickLike is called.
                    if (model.isLike()) {

                        showUnLikeAnim(null);

                        ShareImageItem.this.onClickUnLike(model);
                    } else {

                        showLikeAnim(null);

                        ShareImageItem.this.onClickLike(model);
                    }
                }
            } else if (v.getId() == share.getId()) {
                // Sharing and opening all reviews skip the interceptAvatar check that gates liking
                // and commenting.
                ShareImageItem.this.onShowShareView(model);
            } else if (v.getId() == comment.getId()) {
                if (!InterceptUtils.interceptAvatar()) {
                    ShareImageItem.this.onClickComment(model);
                }
            } else if (v.getId() == moreReview.getId()) {
                ShareImageItem.this.onClickMoreComment(model);
            }

        }
    };

    /**
     * Both whole-row callbacks do nothing; all interaction goes through the child view listeners.
     */
    @Override
    public void onClickItem(ShareBean model, int position) {

    }

    @Override
    public void onLongClickItem(ShareBean model, int position) {

    }

    /**
     * Used as the context when binding the liker and review lists.
     */
    public abstract Activity getActivity();

    public abstract void onClickLike(ShareBean model);

    public abstract void onClickUnLike(ShareBean model);

    public abstract void onClickComment(ShareBean model);

    public abstract void onClickMoreComment(ShareBean model);

    public abstract void onClickContent(ShareBean model);

    public abstract void onShowShareView(ShareBean model);

    public abstract void onClickParty(ShareBean model, PartyBean activity);

    /**
     * Passed to the image view and the liker list on each bind.
     */
    public abstract boolean isLoadFull();

    /**
     * Floats the heart upward. All five animators start together: alpha 0.25 to 0.8 over 1200 ms,
     * scale 1 to 1.2 over 800 ms, a rise of 48dp over 1200 ms, and a sideways sway from -10 to 15
     * px. The sway starts after 300 ms and plays 4 passes of 400 ms (3 reversed repeats), so it
     * ends at 1900 ms.
     */
    private void showLikeAnim(final Animator.AnimatorListener listener) {
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }
        ObjectAnimator alpha_show = ObjectAnimator.ofFloat(heart, "alpha", new float[]{0.25f, 0.8f});
        alpha_show.setDuration(1200);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(heart, "scaleX", 1f, 1.2f);
        scaleX.setDuration(800);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(heart, "scaleY", 1f, 1.2f);
        scaleY.setDuration(800);
        ObjectAnimator transX = ObjectAnimator.ofFloat(heart, "translationX", -10f, 15f);
        transX.setRepeatCount(3);
        transX.setRepeatMode(ObjectAnimator.REVERSE);
        transX.setDuration(400);
        transX.setStartDelay(300);
        ObjectAnimator transY = ObjectAnimator.ofFloat(heart, "translationY", 0f, -ScreenUtils.dp2px(BaseApplication.app, 48f));
        transY.setDuration(1200);
        // Visibility and the like button's enabled state follow transY only, so they switch at
        // 1200 ms even though the sway continues until 1900 ms.
        transY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    // Disabling the like button for the duration of the animation blocks a second
                    // toggle while the heart is still moving.
                    if (like != null)
                        like.setEnabled(false);
                    if (heart != null)
                        heart.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (like != null)
                        like.setEnabled(true);
                    if (heart != null)
                        heart.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (heart != null)
                        heart.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heart != null)
                        heart.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {
                }
            }
        });
        mShowLikeAnimatorSet = new AnimatorSet();
        mShowLikeAnimatorSet.playTogether(alpha_show, scaleX, scaleY, transX, transY);
        mShowLikeAnimatorSet.start();
    }

    /**
     * Splits the heart into two halves that fall apart. Both fall 80 px over 1200 ms. The left
     * half rotates to -90 degrees, fades from 0.8 to 0 and drifts from -10 to -100 px, each over
     * 600 ms. The right half mirrors it, but its drift takes 1200 ms. The whole set finishes at
     * 1200 ms.
     */
    private void showUnLikeAnim(final Animator.AnimatorListener listener) {
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }
        float transxLeft = -10f;
        float transxDistance = 100f;
        float transyDistance = 80f;
        ObjectAnimator rotation_left = ObjectAnimator.ofFloat(heartLeft, "rotation", 0, -90).setDuration(600);
        ObjectAnimator alpha_left = ObjectAnimator.ofFloat(heartLeft, "alpha", 0.8f, 0).setDuration(600);
        ObjectAnimator transx_left = ObjectAnimator.ofFloat(heartLeft, "translationX", transxLeft, -transxDistance)
                .setDuration(600);
        ObjectAnimator transy_left = ObjectAnimator.ofFloat(heartLeft, "translationY", 0, transyDistance).setDuration(
                1200);
        transy_left.setDuration(1200);
        // Only the left half's listener toggles the like button and forwards events to the
        // caller's listener; the right half's listener only shows and hides its own view.
        transy_left.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (like != null)
                        like.setEnabled(false);
                    if (heartLeft != null)
                        heartLeft.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (like != null)
                        like.setEnabled(true);
                    if (heartLeft != null)
                        heartLeft.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (heartLeft != null)
                        heartLeft.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heartLeft != null)
                        heartLeft.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {
                }
            }
        });

        // The right half starts at +10 px by negating transxLeft, mirroring the left half around
        // the center.
        ObjectAnimator alpha_right = ObjectAnimator.ofFloat(heartRight, "alpha", 0.8f, 0).setDuration(600);
        ObjectAnimator transx_right = ObjectAnimator.ofFloat(heartRight, "translationX", -transxLeft, transxDistance)
                .setDuration(1200);
        ObjectAnimator rotation_right = ObjectAnimator.ofFloat(heartRight, "rotation", 0, 90).setDuration(600);
        ObjectAnimator transy_right = ObjectAnimator.ofFloat(heartRight, "translationY", 0, transyDistance).setDuration(
                1200);
        transy_right.setDuration(1200);
        transy_right.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (heartRight != null)
                        heartRight.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (heartRight != null)
                        heartRight.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (heartRight != null)
                        heartRight.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heartRight != null)
                        heartRight.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }
        });

        mHideLikeAnimatorSet = new AnimatorSet();
        mHideLikeAnimatorSet.playTogether(rotation_left, alpha_left, transx_left, transy_left, rotation_right,
                alpha_right, transx_right, transy_right);
        mHideLikeAnimatorSet.start();
    }

}
