/*
 * Hosts an auto-scrolling banner pager with a page indicator, filled by bindData with a list of
 * ads. Each page is inflated on demand and loads its ad image with a placeholder, a failure image
 * and optional rounded corners. Tapping a page records a statistics event for two categories and
 * then opens the ad according to its openType. The category, tag and corner radius are read when
 * pages are built or clicked, so they should be set before bindData. The activity is held weakly
 * and checked before each click action.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdsView extends RelativeLayout {
    private LayoutInflater mLayoutInflater;
    private CirclePageIndicator mCirclePageIndicator;
    private AutoScrollViewPager mAdViewPager;
    private AdsViewCatetory mAdsViewCatetory;
    private String mTag = "default";
    /**
     * Held weakly so the view does not keep a finished activity alive, and clicks do nothing once
     * the activity has been collected.
     */
    private WeakReference<Activity> mActivity;

    /**
     * The default of zero leaves banner corners square; only values above zero add rounding.
     */
    private int mCornersRadius;

    /**
     * Only CHOICE and RECOMMEND change behavior in this class, each selecting its own statistics
     * event id on click.
     */
    public enum AdsViewCatetory {
        CHOICE, // 精选
        HELP, //帮助
        SERVICES, // 宠物服务
        FACECENTER,
        STORE, // 宠物商店
        HARDWARE,
        RECOMMEND, // 推荐页
    }

    public AdsView(Context context) {
        super(context);
        initView();
    }

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setAdsViewCatetory(AdsViewCatetory adsViewCatetory) {
        mAdsViewCatetory = adsViewCatetory;
    }

    public void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.ads_layout, this);
        mCirclePageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mAdViewPager = (AutoScrollViewPager)findViewById(R.id.ad_view_pager);
        // The height is width * 23 / 60 in integer math, so a 1080 px screen gives 24840 / 60 =
        // 414 px.
        mAdViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenWidth(getContext()) * 23 / 60));
        // Once auto-scroll is started, the pager moves to the next page every 5000 ms.
        mAdViewPager.setInterval(5000);
    }

    /**
     * Replaces the screen-width-based size set in initView.
     */
    public void setViewPagerLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        if (mAdViewPager != null) {
            mAdViewPager.setLayoutParams(layoutParams);
        }
    }

    public void setCornersRadius(int cornersRadius) {
        this.mCornersRadius = cornersRadius;
    }

    public void bindData(List<AdBean> adBeans, Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        // A null or empty list stops scrolling, detaches the adapter and hides both the pager and
        // the indicator. After that, stopViewpagerScroll and startViewpagerScroll do nothing.
        if (adBeans == null || adBeans.isEmpty()) {
            if (mAdViewPager != null) {
                mAdViewPager.stopAutoScroll();
                mAdViewPager.setAdapter(null);
                mAdViewPager.setVisibility(GONE);
            }
            mCirclePageIndicator.setVisibility(GONE);
        } else {
            if (mAdViewPager != null) {
                int size = adBeans.size();
                mAdViewPager.setVisibility(VISIBLE);
                mCirclePageIndicator.setVisibility(VISIBLE);
                mAdViewPager.setAdapter(new AdsViewPagerAdapter(adBeans));
                // With a single ad the indicator is not bound and auto-scroll is not started, so
                // the one page stays still.
                if (size > 1) {
                    mCirclePageIndicator.setViewPager(mAdViewPager);
                    mCirclePageIndicator.setCount(size);
                    // Goes back to the first page before scrolling restarts, for example when new
                    // ads are bound.
                    mAdViewPager.setCurrentItem(0);
                    mAdViewPager.startAutoScroll();
                }
            }
        }
    }

    /**
     * Overloads View.setTag for String arguments, so a String passed here sets the banner style
     * key, not the view's tag object. The value face switches the placeholder and failure images.
     */
    public void setTag(String mTag) {
        this.mTag = mTag;
    }

    private class AdsViewPagerAdapter extends PagerAdapter {
        private List<AdBean> mAdBeans;

        AdsViewPagerAdapter(List<AdBean> adBeans) {
            mAdBeans = adBeans;
        }
        @Override
        public int getCount() {
            return mAdBeans == null ? 0 : mAdBeans.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View item = mLayoutInflater.inflate(R.layout.choice_share_ad_item, view, false);
            bindAdViewData(item, position);
            view.addView(item);
            return item;
        }

        private void bindAdViewData(View item, int position) {
            SimpleDraweeView adImageView = (SimpleDraweeView)item.findViewById(R.id.img);
            // 26 / 10f is float division, giving a width-to-height ratio of 2.6.
            adImageView.setAspectRatio(26 / 10f);
            boolean isFaceTag = "face".equals(mTag);
            GenericDraweeHierarchyBuilder builder =
                    new GenericDraweeHierarchyBuilder(mLayoutInflater.getContext().getResources());
            // Both the placeholder and the failure image use the face banner background when the
            // tag is face, and the default big picture otherwise.
            GenericDraweeHierarchy hierarchy = builder
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setBackground(new ColorDrawable(mLayoutInflater.getContext().getResources().getColor(R.color.page_grey_bg)))
                    .setFailureImage(mLayoutInflater.getContext().getResources().getDrawable(isFaceTag ? R.drawable.face_banner_background : R.drawable.default_pic_big), ScalingUtils.ScaleType.CENTER_CROP)
                    .setPlaceholderImage(mLayoutInflater.getContext().getResources().getDrawable(!isFaceTag ? R.drawable.default_pic_big : R.drawable.face_banner_background), ScalingUtils.ScaleType.CENTER_CROP)
                    .build();
            if (mCornersRadius > 0) {
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadius(mCornersRadius);
                hierarchy.setRoundingParams(roundingParams);
            }
            // A position outside the list leaves the page without an image or a click action.
            if (position >= 0 && position < mAdBeans.size()) {
                AdBean adBean = mAdBeans.get(position);
                adImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(adBean.imageUrl)));
                adImageView.setHierarchy(hierarchy);
                adImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once the activity has been collected, a tap does nothing, not even the
                        // statistics event.
                        if (mActivity.get() != null) {

                            // The ad id is recorded under the key type. The event id differs
                            // between the two categories, and other categories record nothing.
                            if (mAdsViewCatetory == AdsViewCatetory.CHOICE) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("type", adBean.id);
                                StatisticsController.getInstance()
                                        .onStatisticsEvent(CommonStatistics.newCommonStatistics(12016, map));
                            } else if (mAdsViewCatetory == AdsViewCatetory.RECOMMEND) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("type", adBean.id);
                                StatisticsController.getInstance()
                                        .onStatisticsEvent(CommonStatistics.newCommonStatistics(12017, map));
                            }
                            // openType 1 opens redirectUrl and content in the in-app web view, 2
                            // runs redirectUrl as an app command, and 3 hands it to another app.
                            // Any other value does nothing after the statistics event.
                            if (adBean.openType == 1) {
                                PublicWebViewActivity.launch(mActivity.get(), adBean.redirectUrl, adBean.content);
                            } else if (adBean.openType == 2) {
                                if (mActivity.get() != null)
                                    new YourPetCommandHandlers(mActivity.get()).executeCommand(adBean.redirectUrl);
                            } else if (adBean.openType == 3) {
                                if (mActivity.get()  != null) {
                                    Intent intent = IntentUtils.openLink(adBean.redirectUrl);
                                    // Checks that some app can handle the link, because
                                    // startActivity throws when none can; otherwise a toast says
                                    // the browser can't be opened.
                                    if (IntentUtils.isIntentAvailable(mActivity.get(), intent)) {
                                        mActivity.get().startActivity(intent);
                                    } else {
                                        ToastUtils.show(mActivity.get(), "无法调用浏览器");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void stopViewpagerScroll() {
        // Acts only while the pager is visible, which is after bindData has shown at least one ad.
        if (mAdViewPager != null && mAdViewPager.getVisibility() == VISIBLE) {
            mAdViewPager.stopAutoScroll();
        }
    }

    public void startViewpagerScroll() {
        if (mAdViewPager != null && mAdViewPager.getVisibility() == VISIBLE) {
            mAdViewPager.startAutoScroll();
        }
    }
}
