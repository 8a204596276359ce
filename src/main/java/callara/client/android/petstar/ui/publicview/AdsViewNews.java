/*
 * Shows news category banners in a self-contained RelativeLayout: a screen-wide auto-scrolling
 * pager, a circle indicator and a caption that follows the current banner's title. initView
 * inflates ads_news_layout into this view, sizes the pager and listens for page changes. bindData
 * installs an adapter whose constructor stores the list in the outer mAdBeans field, which getItem
 * and the page listener then read. Tapping a banner opens a news screen chosen by showType and
 * logs a statistics event carrying the page position. Corner radius and tag are read when pages
 * are built, so they take effect only on pages built after they are set.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsCateBannerBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageTextActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdsViewNews extends RelativeLayout{

    /**
     * Weak so the view does not keep the activity alive; the click handler checks get() before
     * launching anything.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Shared by the adapter, getItem and the page listener; only the adapter constructor writes
     * it, so an empty bindData leaves the previous list in place.
     */
    private List<NewsCateBannerBean> mAdBeans;
    private CirclePageIndicator mCirclePageIndicator;
    private TextView mTvDesc;
    private AutoScrollViewPager mAdViewPager;
    /**
     * Zero keeps square corners; any positive value is applied through RoundingParams to each new
     * page.
     */
    private int mCornersRadius;
    private String mTag = "default";

    public AdsViewNews(Context context) {
        super(context);
        initView();
    }

    public AdsViewNews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    private LayoutInflater mLayoutInflater;

    private YourPetCommandHandlers mYourPetCommandHandlers;

    public void initView(){
        mLayoutInflater = LayoutInflater.from(getContext());
        // Inflated into this view itself, so the layout's children become children of this
        // RelativeLayout and findViewById on this finds them.
        mLayoutInflater.inflate(R.layout.ads_news_layout, this);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        float unselDimen = getResources().getDimension(R.dimen.default_circle_unselect_indicator_radius);
        mCirclePageIndicator.setmUnSelRadius(unselDimen);
        mTvDesc = (TextView) findViewById(R.id.tv_ad_desc);
        mAdViewPager = (AutoScrollViewPager) findViewById(R.id.ad_view_pager);
        // Width is the screen width and height is width * 37 / 72 with integer division: a 1080 px
        // screen gives 39960 / 72 = 555 px.
        mAdViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()), (ScreenUtils.getScreenWidth(getContext()) * 37)/72));
        mAdViewPager.setInterval(5000);
        mAdViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                NewsCateBannerBean bean = null;
                if (mAdBeans != null) {
                    // The modulo maps the page number into the list: with 3 banners, page 4 gives
                    // index 1; with the adapter's count equal to the list size, index equals i.
                    int index = i % mAdBeans.size();
                    bean = getItem(index);
                }
                // A null bean leaves the caption as it was.
                if (bean != null) {
                    mTvDesc.setText(bean.title);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public void setViewPagerLayoutParams(RelativeLayout.LayoutParams params){
        if(mAdViewPager != null){
            // Replaces the screen-width params set in initView with the caller's.
            mAdViewPager.setLayoutParams(params);
        }
    }

    public void setCornersRadius(int cornersRadius){
        mCornersRadius = cornersRadius;
    }

    public void bindData(List<NewsCateBannerBean> adBeans, Activity activity){
        // The previous reference is simply replaced.
        mActivity = new WeakReference<Activity>(activity);
        if (adBeans == null || adBeans.isEmpty()){
            if(mAdViewPager != null){
                mAdViewPager.stopAutoScroll();
                mAdViewPager.setAdapter(null);
                mAdViewPager.setVisibility(View.GONE);
            }
            mCirclePageIndicator.setVisibility(View.GONE);
        } else {
            if(mAdViewPager != null){
                int count = adBeans.size();
                mAdViewPager.setVisibility(View.VISIBLE);
                // The indicator is shown for any non-empty list, including a single banner.
                mCirclePageIndicator.setVisibility(View.VISIBLE);
                // Must come before getItem(0): the adapter constructor is what sets mAdBeans.
                mAdViewPager.setAdapter(new AdsViewPagerAdapter(adBeans));
                // With one banner the indicator is not linked or counted, no caption is set and
                // auto-scroll is not started.
                if(count > 1){
                    mCirclePageIndicator.setViewPager(mAdViewPager);
                    mCirclePageIndicator.setCount(count);
                    mAdViewPager.setCurrentItem(0);
                    // The first caption is set directly instead of waiting for a page change.
                    NewsCateBannerBean first = getItem(0);
                    if (first != null) {
                        mTvDesc.setText(first.title);
                    }
                    mAdViewPager.startAutoScroll();
                }
            }
        }
    }

    /**
     * 设置需要传播的tag
     */
    public void setTag(String tag){
        mTag = tag;
    }


    /**
     * Returns null for a position outside the list or before any adapter has stored a list.
     */
    public NewsCateBannerBean getItem(int position) {
        if (mAdBeans != null && position >= 0 && position < mAdBeans.size()) {
            return mAdBeans.get(position);
        }
        return null;
    }

    private class AdsViewPagerAdapter extends PagerAdapter {
        AdsViewPagerAdapter(List<NewsCateBannerBean> adBeans) {
            mAdBeans = adBeans;
        }

        @Override
        public int getCount() {
            return mAdBeans == null ? 0 : mAdBeans.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.choice_share_ad_item, null);
            bindAdViewData(itemView, position);
            container.addView(itemView);
            return itemView;
        }

        private void bindAdViewData(View view, final int position){
            SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.img);
            // Width-to-height ratio 1.94: a page 1080 px wide is about 557 px tall.
            float aspectRatio = 1.94f;
            imageView.setAspectRatio(aspectRatio);
            boolean isFaceTag = "face".equals(mTag);
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mLayoutInflater.getContext().getResources());
            GenericDraweeHierarchy hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setBackground(new ColorDrawable(mLayoutInflater.getContext().getResources().getColor(R.color.page_grey_bg)))
                    .setFailureImage(mLayoutInflater.getContext().getResources().getDrawable(isFaceTag ? R.drawable.face_banner_background : R.drawable.default_pic_big), ScalingUtils.ScaleType.CENTER_CROP)
                    .setPlaceholderImage(mLayoutInflater.getContext().getResources().getDrawable(!isFaceTag ? R.drawable.default_pic_big : R.drawable.face_banner_background), ScalingUtils.ScaleType.CENTER_CROP).build();
            // Rounding is added to the already built hierarchy, using the radius current when this
            // page is created.
            if(mCornersRadius > 0){
                RoundingParams roundingParams = new RoundingParams();
                RoundingParams radiusParams = roundingParams.setCornersRadius(mCornersRadius);
                hierarchy.setRoundingParams(radiusParams);
            }
            // A position outside the list leaves the page without image or click handler.
            if(position >= 0 && position < mAdBeans.size()){
                final NewsCateBannerBean adBean = mAdBeans.get(position);
                imageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(adBean.icon)));
                imageView.setHierarchy(hierarchy);
                // Uses this package's OnClickListener, whose callback is onClickNotFast.
                imageView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (mActivity.get() != null) {
                            // showType 1 opens the article screen, 2 the image-text screen, 3 or 4
                            // the video screen; other values open nothing but the event below is
                            // still logged.
                            if(adBean.showType == 1) {
                                NewsDetailActivity.launch(mActivity.get(), adBean.newsId, false);
                            } else if (adBean.showType == 2) {
                                NewsImageTextActivity.launch(mActivity.get(), adBean.newsId, false);
                            } else if (adBean.showType == 3 || adBean.showType == 4) {
                                NewsVideoDetailActivity.launch(mActivity.get(), adBean.newsId, false);
                            }
                            Map<String, Object> params = new HashMap<>();
                            // "type" carries the page position, for example 0 for the first
                            // banner, not the showType.
                            params.put("type", position);
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12210, params));
                        }
                    }
                });
            }
        }
    }

    public void stopViewpagerScroll(){
        // Only a visible pager is paused; a pager hidden by an empty bind is left alone.
        if(mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE){
            mAdViewPager.stopAutoScroll();
        }
    }

    public void startViewpagerScroll(){
        // Resumes any visible pager, including one with a single banner that bindData never
        // started.
        if(mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE){
            mAdViewPager.startAutoScroll();
        }
    }

}
