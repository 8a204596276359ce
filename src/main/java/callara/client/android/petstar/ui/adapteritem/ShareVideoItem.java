/*
 * Binds a ShareBean to a feed row made of a video view, a liked-by user strip, a short review
 * list, a caption and like/comment/share buttons, and plays heart animations when the like state
 * is toggled. onBindViews looks up every child view once. onUpdateViews then fills those views
 * from the model and wires two shared listeners: one for the row's buttons and one for taps on the
 * video view. Both listeners read the item's current model at tap time and pass the real work to
 * abstract callbacks, so a subclass supplies the activity, the like/comment/share/topic actions
 * and whether content loads in full. The like and unlike paths share the two AnimatorSet fields,
 * so starting either one cancels whichever is still running.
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
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ShareLikeListView;
import callara.client.android.petstar.ui.publicview.ShareReviewListView;
import callara.client.android.petstar.ui.publicview.VideoShareView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;

public abstract class ShareVideoItem extends AdapterItem<ShareBean> {
    private VideoShareView content;
    private TextView moreReview;
    private TextView time;
    private TextView shareContent;
    private ShareLikeListView likesUserListLayout;
    private ShareReviewListView reviewListLayout;
    private TextView like;
    private TextView comment;
    private TextView share;
    /**
     * heart is the single heart that floats up on like; heartLeft and heartRight are the two
     * halves that fly apart on unlike.
     */
    private View heart, heartLeft, heartRight;
    private View topFlag;
    private View bottomFlag;

    /**
     * These are kept so a new like or unlike animation can cancel the previous one; both stay null
     * until the first tap.
     */
    private AnimatorSet mShowLikeAnimatorSet;
    private AnimatorSet mHideLikeAnimatorSet;

    @Override
    public int getLayoutResId() {
        return R.layout.share_list_item_video;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);

        content = (VideoShareView) view.findViewById(R.id.video);
        time = (TextView) view.findViewById(R.id.time);
        shareContent = (TextView) view.findViewById(R.id.share_content);
        likesUserListLayout = (ShareLikeListView) view.findViewById(R.id.horizontal_user_list);
        reviewListLayout = (ShareReviewListView) view.findViewById(R.id.three_review_list);
        like = (TextView) view.findViewById(R.id.like_text);
        comment = (TextView) view.findViewById(R.id.comment_text);
        share = (TextView) view.findViewById(R.id.share_text);
        moreReview = (TextView) view.findViewById(R.id.more_review);
        heart = view.findViewById(R.id.share_like_heart);
        heartLeft = view.findViewById(R.id.share_like_heart_left);
        heartRight = view.findViewById(R.id.share_like_heart_right);
        topFlag = view.findViewById(R.id.topFlag);
        bottomFlag = view.findViewById(R.id.bottomFlag);

        // The time label is hidden at bind time, and nothing else in this item makes it visible
        // again.
        time.setVisibility(View.GONE);

        // Tagging the root with this item lets code that holds only the row view get back to this
        // item and its public methods.
        view.setTag(this);

    }

    @Override
    public void onUpdateViews(final ShareBean model, int position) {
        super.onUpdateViews(model, position);

        // The video view receives the model, the subclass's isLoadFull flag and a fixed 0 as its
        // third argument; its tap callbacks come back through mOnShareViewListener.
        content.setupShareBean(model, isLoadFull(), 0);
        content.setOnShareViewListener(mOnShareViewListener);

        // The liked-by strip is shown only when the likes list is non-null and non-empty; a null
        // list hides it just as an empty one does.
        if (model.likes != null && !model.likes.isEmpty()) {
            likesUserListLayout.setVisibility(View.VISIBLE);
            likesUserListLayout.bindData(getActivity(), model, isLoadFull());
        } else {
            likesUserListLayout.setVisibility(View.GONE);
        }
        bindReviewData(model);

        // One listener instance is attached to four buttons and tells them apart by view id.
        moreReview.setOnClickListener(mOnClickListener);
        comment.setOnClickListener(mOnClickListener);
        like.setOnClickListener(mOnClickListener);
        // The like icon mirrors model.isLike() at bind time: light when liked, grey otherwise.
        if (model.isLike()) {
            ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
        } else {
            ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
        }

        // When an activity is linked, the caption becomes "#title# " as a clickable, coloured span
        // with a press background, followed by the content with its newlines filtered; tapping the
        // span calls onClickParty with that activity.
        if (model.activity != null) {
            // This local shadows the content field, which holds the video view, for the rest of
            // this block.
            String content = model.content;
            if (!TextUtils.isEmpty(content)) {
                content = StringUtils.filterNewline(content);
            }

            SimplifySpanBuild spanBuild = new SimplifySpanBuild(BaseApplication.app, shareContent);
            spanBuild.appendSpecialUnit(new SpecialTextUnit("#" + model.activity.title + "# ").setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                @Override
                public void onClick(TextView tv, String clickText) {
                    onClickParty(model, model.activity);
                }
            }).setPressBgColor(BaseApplication.app.getResources().getColor(R.color.clickoverlay))).setSpecialTextColor(BaseApplication.app.getResources().getColor(R.color.c507daf)));
            spanBuild.appendNormalText(content);
            shareContent.setText(spanBuild.build());
            shareContent.setVisibility(View.VISIBLE);

            // This touch listener is set only in the span branch; the other two branches set plain
            // text.
            shareContent.setOnTouchListener(new ClickableSpanTextViewOnTouchListener());
        } else if (!TextUtils.isEmpty(model.content)) {
            shareContent.setText(model.content);
            shareContent.setVisibility(View.VISIBLE);
        } else {
            shareContent.setVisibility(View.GONE);
        }

        share.setOnClickListener(mOnClickListener);
    }

    /**
     * Rebinds only the review list and the "more reviews" label, so comments can be refreshed
     * without touching the video or likes; it does nothing when the review list view is absent.
     */
    public void bindReviewData(ShareBean model) {
        if (reviewListLayout != null) {
            reviewListLayout.bindData(getActivity(), model);

            // The label appears only when there are more reviews than the list's maximum; with
            // that maximum at N, a reviewNum of N hides it and N+1 shows it, with N+1 formatted
            // into the text.
            moreReview.setVisibility(model.reviewNum > ShareReviewListView.mReviewItemMaxNum ? View.VISIBLE : View.GONE);
            moreReview.setText(String.format("查看所有%d条评论", model.reviewNum));
        }
    }

    /**
     * Refreshes the liked-by strip and the like icon from the model alone and leaves the video,
     * caption and reviews untouched; it does nothing if the strip view is absent. Unlike
     * onUpdateViews, it binds the strip's data even when it hides the strip.
     */
    public void bindLikeData(ShareBean model) {
        if (likesUserListLayout != null) {
            likesUserListLayout.setVisibility(model.likes != null && !model.likes.isEmpty() ? View.VISIBLE : View.GONE);
            likesUserListLayout.bindData(getActivity(), model, isLoadFull());
            if (model.isLike()) {
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_light);
            } else {
                ViewUtils.setLeftDrawable(like, R.drawable.share_praise_grey);
            }
        }

    }

    /**
     * Delegates to the video view, so onBindViews must have run first or content is still null.
     */
    public long getAutoPlayKey() {
        return content.getAutoPlayKey();
    }

    /**
     * Rebinds the whole row from the model and position the item already holds, which also
     * re-attaches every listener.
     */
    public void refreshData() {
        onUpdateViews(model, position);
    }

    @Override
    public void onClickItem(ShareBean model, int position) {
    }

    @Override
    public void onLongClickItem(ShareBean model, int position) {
    }

    public abstract Activity getActivity();

    public abstract void onShowShareView(ShareBean model);

    public abstract void onClickUnLike(ShareBean model);

    public abstract void onClickLike(ShareBean model);

    public abstract void onClickContent(ShareBean model);

    public abstract void onClickMoreComment(ShareBean model);

    public abstract void onClickComment(ShareBean model);

    public abstract void onClickParty(ShareBean model, PartyBean party);

    public abstract boolean isLoadFull();

    public View getBottomFlag() {
        return bottomFlag;
    }

    public View getTopFlag() {
        return topFlag;
    }

    /**
     * Dispatches button taps by comparing ids with the bound views. Like and comment are skipped
     * whenever InterceptUtils.interceptAvatar() returns true; share and more-reviews always go
     * through.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View view) {

            if (view.getId() == like.getId()) {
                if (!InterceptUtils.interceptAvatar()) {
                    // The choice uses the model's state at tap time. A liked post plays the
                    // split-heart animation and reports an unlike; otherwise the rising heart
                    // plays and a like is reported. This code does not change the model or the
                    // icon itself.
                    if (model.isLike()) {
                        showUnLikeAnim(null);
                        onClickUnLike(model);
                    } else {
                        showLikeAnim(null);
                        onClickLike(model);
                    }
                }
            } else if (view.getId() == share.getId()) {
                onShowShareView(model);
            } else if (view.getId() == comment.getId()) {
                if (!InterceptUtils.interceptAvatar()) {
                    onClickComment(model);
                }

            } else if (view.getId() == moreReview.getId()) {
                onClickMoreComment(model);
            }
        }
    };

    /**
     * Floats the single heart upward while it fades in, grows and sways. The alpha goes from 0.25
     * to 0.8 and the rise lasts 1200 ms, the scale goes from 1 to 1.2 over 800 ms, and a 400 ms
     * sway starts after 300 ms and plays 4 times (one run plus 3 reversed repeats), so the set
     * lasts 300 + 4 × 400 = 1900 ms.
     */
    private void showLikeAnim(final Animator.AnimatorListener listener) {
        // Both sets are cancelled first, so a half-played like or unlike stops and its cancel
        // callbacks hide its hearts before this one starts.
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(heart, "alpha", 0.25f, 0.8f);
        alphaAnim.setDuration(1200);
        ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(heart, "scaleX", 1f, 1.2f);
        animatorX1.setDuration(800);
        ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(heart, "scaleY", 1f, 1.2f);
        animatorY1.setDuration(800);
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(heart, "translationX", -10f, 15f);
        animator1.setRepeatCount(3);
        animator1.setRepeatMode(ObjectAnimator.REVERSE);
        animator1.setDuration(400);
        animator1.setStartDelay(300);
        // The rise is 48 dp converted to pixels and made negative so the heart moves up.
        ObjectAnimator upAnim = ObjectAnimator.ofFloat(heart, "translationY", 0, -ScreenUtils.dp2px(BaseApplication.app, 48));
        upAnim.setDuration(1200);
        // Only the rise carries this listener, so the heart is hidden after 1200 ms even though
        // the sway runs on until 1900 ms. The like button is disabled on start and enabled again
        // on end so a second tap cannot land mid-animation; the caller's listener, passed as null
        // at both call sites here, receives each event afterwards.
        upAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {

                    if (null != like) {
                        like.setEnabled(false);
                    }

                    if (null != heart) {
                        heart.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (null != like) {
                        like.setEnabled(true);
                    }

                    if (null != heart) {
                        heart.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (null != heart) {
                        heart.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (null != heart) {
                        heart.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {
                }
            }
        });

        mShowLikeAnimatorSet = new AnimatorSet();
        mShowLikeAnimatorSet.playTogether(alphaAnim, animatorX1, animatorY1, animator1, upAnim);

        mShowLikeAnimatorSet.start();
    }

    /**
     * Splits the heart into two halves that drop and spin apart. The left half rotates to -90
     * degrees, fades out and moves sideways from -10 to -100 px within 600 ms, while it drops 80
     * px over 1200 ms. The right half mirrors this with +90 degrees and +10 to +100 px, but its
     * sideways move takes 1200 ms, so the whole set ends after 1200 ms.
     */
    private void showUnLikeAnim(final Animator.AnimatorListener listener) {
        if (mShowLikeAnimatorSet != null) {
            mShowLikeAnimatorSet.cancel();
        }
        if (mHideLikeAnimatorSet != null) {
            mHideLikeAnimatorSet.cancel();
        }

        ObjectAnimator alphaAnimLeft = ObjectAnimator.ofFloat(heartLeft, "rotation", 0, -90).setDuration(600);
        ObjectAnimator alphaAnimLeft2 = ObjectAnimator.ofFloat(heartLeft, "alpha", 0.8f, 0).setDuration(600);
        ObjectAnimator animatorXLeft = ObjectAnimator.ofFloat(heartLeft, "translationX", -10f, -100f).setDuration(600);
        ObjectAnimator upAnimLeft = ObjectAnimator.ofFloat(heartLeft, "translationY", 0, 80).setDuration(1200);
        upAnimLeft.setDuration(1200);
        // As in the like animation, the left half's drop controls the like button's enabled state
        // and forwards events to the caller's listener; the repeated setDuration(1200) sets the
        // same value again.
        upAnimLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (null != like) {
                        like.setEnabled(false);
                    }

                    if (null != heartLeft) {
                        heartLeft.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (null != like) {
                        like.setEnabled(true);
                    }

                    if (null != heartLeft) {
                        heartLeft.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (null != heartLeft) {
                        heartLeft.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (null != heartLeft) {
                        heartLeft.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {

                }
            }
        });


        ObjectAnimator alphaAnimRight = ObjectAnimator.ofFloat(heartRight, "alpha", 0.8f, 0).setDuration(600);
        ObjectAnimator animatorXRight = ObjectAnimator.ofFloat(heartRight, "translationX", 10f, 100f).setDuration(1200);
        ObjectAnimator rotationAnimRight = ObjectAnimator.ofFloat(heartRight, "rotation", 0, 90).setDuration(600);
        ObjectAnimator upAnimRight = ObjectAnimator.ofFloat(heartRight, "translationY", 0, 80).setDuration(1200);
        upAnimRight.setDuration(1200);
        // The right half's listener only toggles that half's visibility; it neither disables the
        // like button nor notifies the caller.
        upAnimRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (null != heartRight) {
                        heartRight.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (null != heartRight) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (null != heartRight) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (null != heartRight) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {

                }

            }
        });

        mHideLikeAnimatorSet = new AnimatorSet();
        mHideLikeAnimatorSet.playTogether(alphaAnimLeft, alphaAnimLeft2, animatorXLeft, upAnimLeft, rotationAnimRight, alphaAnimRight, animatorXRight, upAnimRight);

        mHideLikeAnimatorSet.start();
    }

    /**
     * Handles taps on the video view itself. onClickContent passes the current model on.
     * onClickLike is a like-only gesture: unless intercepted, it plays the video view's own like
     * animation and lights the icon every time, but calls the like callback only when the model is
     * not yet liked, so repeating the gesture never unlikes.
     */
    private VideoShareView.OnShareViewListener mOnShareViewListener = new VideoShareView.OnShareViewListener() {

        @Override
        public void onClickContent(View v) {
            ShareVideoItem.this.onClickContent(model);
        }

        @Override
        public void onClickLike(View v) {
            if (!InterceptUtils.interceptAvatar()) {
                ShareVideoItem.this.content.showLikeAnim();


                ViewUtils.setLeftDrawable(ShareVideoItem.this.like, R.drawable.share_praise_light);
                if (!ShareVideoItem.this.model.isLike()) {
                    ShareVideoItem.this.onClickLike(model);
                }
            }
        }
    };
}
