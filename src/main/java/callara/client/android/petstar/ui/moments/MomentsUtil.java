/*
 * Builds the like and unlike view animations, loads moment images through Fresco, and turns raw
 * values into display text or colors for the moments screens. Every method is static and keeps no
 * state. The heart animations tie view visibility and the like button's enabled state to animator
 * callbacks, and pass those callbacks on to an optional caller listener. getLikeAnim,
 * getUnLikeAnim and showTwinkleAnim return an AnimatorSet that the caller must start, while
 * showLikeAnim starts its own. Image URLs that start with "http" are rewritten to size or format
 * variants by ImageDisplayer; any other string is used as is.
 */
package callara.client.android.petstar.ui.moments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wenchao.animation.AnimatorListenerAdapter;

import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class MomentsUtil {
    /**
     * Private so the class is used only through its static methods.
     */
    private MomentsUtil() {}

    /**
     * Builds, without starting, a float-up heart: heart fades from 0.25 to 0.8 and rises over 1200
     * ms, grows to 1.2x in 800 ms and sways sideways. like is disabled while the heart shows and
     * enabled again at the end; like, heart and listener are each null-checked before the
     * callbacks use them.
     */
    public static AnimatorSet getLikeAnim(final View heart, final View like, final Animator.AnimatorListener listener, Context context) {
        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(heart, "alpha", new float[]{0.25f, 0.8f});
        alphaAnim.setDuration(1200);
        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(heart, "scaleX", new float[]{1.0f,1.2f});
        scaleXAnim.setDuration(800);
        final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(heart, "scaleY", new float[]{1.0f,1.2f});
        scaleYAnim.setDuration(800);
        final ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(heart, "translationX", new float[]{-10f,15f});
        // Sways between -10 and 15 px: after a 300 ms delay it plays 4 passes of 400 ms (one run
        // plus 3 reversed repeats), so it ends at 1900 ms, later than the 1200 ms vertical rise.
        translationXAnim.setRepeatCount(3);
        translationXAnim.setRepeatMode(ValueAnimator.REVERSE);
        translationXAnim.setDuration(400);
        translationXAnim.setStartDelay(300);
        // The rise is the negated result of ScreenUtils.dp2px for 48, because a negative
        // translationY moves the view up.
        final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(heart, "translationY", new float[]{0f, -ScreenUtils.dp2px(context, 48f)});
        translationYAnim.setDuration(1200);
        // The side effects hang on the vertical rise only, so heart visibility and like's enabled
        // state follow its start at 0 ms and its end at 1200 ms, not the end of the whole set.
        translationYAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Exceptions from the views or from the caller's listener are swallowed, so they
                // never escape into the animation framework's callback.
                try {
                    if (like != null) {
                        // Disabling like keeps another tap from starting an overlapping animation
                        // while this one runs.
                        like.setEnabled(false);
                    }
                    if (heart != null) {
                        heart.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {
                }                          
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heart != null) {
                        heart.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {
                }  
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (like != null) {
                        like.setEnabled(true);
                    }
                    if (heart != null) {
                        // Hiding the heart at the end leaves it invisible at rest; the caller's
                        // end callback runs only after like is enabled again.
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
                    // Android follows a cancel with onAnimationEnd, which enables like again, so
                    // this branch only hides the heart and forwards the event.
                    if (heart != null) {
                        heart.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {
                }                
                
            }
        });
        
        final AnimatorSet mShowLikeAnimatorSet = new AnimatorSet();
        
        // All five animators start at once; each keeps its own delay and duration inside the set.
        mShowLikeAnimatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim, translationXAnim, translationYAnim);
        
        return mShowLikeAnimatorSet;
    }
    
    /**
     * Builds, without starting, a broken-heart split: heartLeft and heartRight rotate 90 degrees
     * outward, slide 90 px apart and fade from 0.8 to 0 in 600 ms, while both drop 80 px over 1200
     * ms. Only the left half's listener toggles like and forwards events to listener, so the
     * caller hears each event once.
     */
    public static AnimatorSet getUnLikeAnim(final View heartLeft, final View heartRight, final View like, final Animator.AnimatorListener listener) {
        final ObjectAnimator rotationXAnimLeft = ObjectAnimator.ofFloat(heartLeft, "rotation", new float[]{0f, -90f}).setDuration(600);
        final ObjectAnimator alphaAnimLeft = ObjectAnimator.ofFloat(heartLeft, "alpha", new float[]{0.8f, 0f}).setDuration(600);
        final ObjectAnimator translationXAnimLeft = ObjectAnimator.ofFloat(heartLeft, "translationX", new float[]{-10f,-100f}).setDuration(600);
        // This listener is placed on the 1200 ms drop rather than on the 600 ms animators, so like
        // stays disabled until the drop finishes.
        final ObjectAnimator translationYAnimLeft = ObjectAnimator.ofFloat(heartLeft, "translationY", new float[]{0f, 80f}).setDuration(1200);
        
        translationYAnimLeft.setDuration(1200);
        translationYAnimLeft.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (like != null) {
                        like.setEnabled(false);
                    }
                    if (heartLeft != null) {
                        heartLeft.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                } catch (Exception e) {
                }                          
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heartLeft != null) {
                        heartLeft.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                } catch (Exception e) {
                }  
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (like != null) {
                        like.setEnabled(true);
                    }
                    if (heartLeft != null) {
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
                    if (heartLeft != null) {
                        heartLeft.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                } catch (Exception e) {
                }                
                
            }
        });
        
        
        final ObjectAnimator alphaAnimRight = ObjectAnimator.ofFloat(heartRight, "alpha", new float[]{0.8f, 0.0f}).setDuration(600);
        final ObjectAnimator translationXAnimRight = ObjectAnimator.ofFloat(heartRight, "translationX", new float[]{10f,100f}).setDuration(600);
        final ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(heartRight, "rotation", new float[]{0f, 90f}).setDuration(600);
        final ObjectAnimator translationYAnimRight = ObjectAnimator.ofFloat(heartRight, "translationY", new float[]{0f, 80f}).setDuration(1200);
        
        translationYAnimRight.setDuration(1200);
        // The right half manages only its own visibility; like and the caller's listener are
        // handled by the left half, so they are not toggled or notified twice.
        translationYAnimRight.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    if (heartRight != null) {
                        heartRight.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }                          
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    if (heartRight != null) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }  
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (heartRight != null) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }  
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (heartRight != null) {
                        heartRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }                
                
            }
        });
        
        final AnimatorSet mHideLikeAnimatorSet = new AnimatorSet();
        
        // All eight animators start together; the right half mirrors the left with opposite
        // rotation and sideways direction.
        mHideLikeAnimatorSet.playTogether(rotationXAnimLeft, alphaAnimLeft,
                translationXAnimLeft,translationYAnimLeft, rotationXAnimRight, alphaAnimRight, translationXAnimRight,translationYAnimRight);
        return mHideLikeAnimatorSet;
    }

    /**
     * Shows image in the view, or clears the view when image is null or empty. With isLoadFull,
     * the WebP160 variant shows first as the low-res request while the share-size WebP variant
     * loads as the final image. Otherwise only the 160 variant is requested, and device level
     * limits how far down the cache chain it may go. An aspectAatio of 0 keeps the view's current
     * ratio.
     */
    public static void loadImage(boolean isLoadFull, String image, SimpleDraweeView mSimpleDraweeView, float aspectAatio, Context context) {
        if (StringUtils.isEmpty(image)) {
            mSimpleDraweeView.setImageURI(null);
        } else {
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            if (isLoadFull) {
                // indexOf("http") == 0 means the string starts with http, which also covers https;
                // only such URLs are rewritten, while others such as local paths pass through
                // unchanged.
                ImageRequest lowResRequest = ImageRequestBuilder.newBuilderWithSource(
                        UriUtils.parseUri(image.indexOf("http") == 0 ? ImageDisplayer.getWebP160PicUrl(image) : image))
                        .build();
                ImageRequest highResRequest = ImageRequestBuilder.newBuilderWithSource(
                        UriUtils.parseUri(image.indexOf("http") == 0 ? ImageDisplayer.useWebpShareImage(context, image) : image)).build();
                // Fresco displays the low-res result until the high-res one arrives, so the view
                // is not blank during the larger download.
                controllerBuilder.setLowResImageRequest(lowResRequest);
                controllerBuilder.setImageRequest(highResRequest);
            }else{
                ImageRequestBuilder lowResRequestBuild = ImageRequestBuilder.newBuilderWithSource(
                        UriUtils.parseUri(image.indexOf("http") == 0 ? ImageDisplayer.getWebP160PicUrl(image) : image));
                // Lower-level devices are restricted to cached images
                int deviceLevel = DeviceYearUtils.getDeviceLevel(context);
                // Level 1 may only use the encoded memory cache, level 2 may go down to disk, and
                // level 3 may fetch from the network; any other value keeps the builder's default.
                // For example, level 2 shows a picture already on disk but never downloads one.
                if(deviceLevel == 1){
                    lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.ENCODED_MEMORY_CACHE);
                }else if(deviceLevel == 2){
                    lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE);
                }else if(deviceLevel == 3){
                    lowResRequestBuild.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
                }
                // HIGH priority lets this small thumbnail request go ahead of lower-priority
                // requests in the pipeline.
                lowResRequestBuild.setRequestPriority(Priority.HIGH);
                controllerBuilder.setImageRequest(lowResRequestBuild.build());
            }
            if (aspectAatio != 0) mSimpleDraweeView.setAspectRatio(aspectAatio);
            // Passing the current controller lets Fresco reuse it instead of building a fresh one
            // each time the view is rebound, as in recycled list rows.
            controllerBuilder.setOldController(mSimpleDraweeView.getController());
            mSimpleDraweeView.setController(controllerBuilder.build());
        }
    }
    
    /**
     * Parses a hex color with or without the leading '#'; for example "ff8800" becomes "#ff8800"
     * before Color.parseColor. Empty or null input, or any string that parseColor rejects such as
     * "zz", falls back to the R.color.vi resource.
     */
    public static int parseBreedColor(String breedHairColor, Context mContext) {
        try {
            if(!TextUtils.isEmpty(breedHairColor)) {
                if (breedHairColor.charAt(0) == '#') {
                    return Color.parseColor(breedHairColor);
                } else {
                    return Color.parseColor("#"+breedHairColor);
                }
            } else {
                return mContext.getResources().getColor(R.color.vi);
            }
        } catch (Exception e) {
            return mContext.getResources().getColor(R.color.vi);
        }
    }

    /**
     * Turns a like count into button text. Counts below 1 return a fixed label instead of a
     * number, counts above 9999 are capped (12000 gives "9999+"), and 1 to 9999 print as they are
     * (42 gives "42").
     */
    public static String getLikeNum(final int likeNum) {
        if (likeNum < 1) {
            return "赞";
        } else if (likeNum > 9999) {
            return 9999 +"+";
        } else {
            return likeNum + "";
        }
    }

    /**
     * Builds the friends-liked caption. A count of 1 or less gives a short label without a number,
     * 2 to 9999 embed the count (5 gives "等5位好友赞过"), and larger counts embed "9999+".
     */
    public static String getFriendsLikeNum(int num) {
        if (num <= 1) {
            return "赞过";
        } else if (num > 9999) {
            return "等" + (9999 + "+")+"位好友赞过";
        } else {
            return "等" + num +"位好友赞过";
        }
    }

    /**
     * Starts at once a pop of mLikeIcon: it scales from 0 to full size and fades in over 200 ms. A
     * second alpha animator then fades it out from 500 ms with the default 300 ms duration, so the
     * icon is gone at about 800 ms.
     */
    public static void showLikeAnim(final View mLikeIcon) {
        AnimatorSet set = new AnimatorSet();
        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mLikeIcon, "alpha", new float[]{1f,0f});
        alphaAnim.setStartDelay(500);
        set.playTogether(ObjectAnimator.ofFloat(mLikeIcon, "alpha", new float[]{0f,1f}).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleX", new float[]{0f,1f}).setDuration(200),
                ObjectAnimator.ofFloat(mLikeIcon, "scaleY", new float[]{0f,1f}).setDuration(200),
                alphaAnim
        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes are posted to the view's queue, so they run on its UI thread
                // after the current callback returns rather than inside it.
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        set.start();
    }

    /**
     * Builds, without starting, a 100 ms settle from 1.1x back to normal size. mLikeIcon is
     * selected at start and deselected through a posted runnable on end or cancel, so its
     * selected-state look shows only during the twinkle.
     */
    public static AnimatorSet showTwinkleAnim(final View mLikeIcon) {
        AnimatorSet set = new AnimatorSet();
        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mLikeIcon, "scaleX", new float[]{1.1f,1.0f});
        scaleXAnim.setDuration(100);
        final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mLikeIcon, "scaleY", new float[]{1.1f,1.0f});
        scaleYAnim.setDuration(100);
        set.playTogether(scaleXAnim, scaleYAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator arg0) {
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setSelected(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mLikeIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mLikeIcon.setSelected(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // This is set directly rather than posted, so the selected look is already in
                // place on the first frame.
                mLikeIcon.setSelected(true);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });
        return set;
    }

    /**
     * Empty or null input gives ""; an http URL is rewritten to its S60 variant by ImageDisplayer;
     * anything else is returned unchanged.
     */
    public static String getHeadDisplayUrl(String headUrl) {
        return TextUtils.isEmpty(headUrl) ? "" : headUrl.indexOf("http") == 0 ? ImageDisplayer.getS60PicUrl(headUrl) : headUrl;
    }
    
    /**
     * Same rules as getHeadDisplayUrl, but it uses the WebP160 variant, the same one loadImage
     * uses for its low-res request.
     */
    public static String getHeadDisplayUrlWebP160(String headUrl) {
        return TextUtils.isEmpty(headUrl) ? "" : headUrl.indexOf("http") == 0 ? ImageDisplayer.getWebP160PicUrl(headUrl) : headUrl;
    }

}
