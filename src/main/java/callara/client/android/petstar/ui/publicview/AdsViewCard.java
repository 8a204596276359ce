/*
 * Shows a list of AdBean banners as an auto-scrolling pager inside a card built from
 * ads_card_layout. newInstance inflates the layout and the constructor looks up the pager, the
 * circle indicator and the front view. bindData then hides everything for an empty list, shows a
 * single still page for one ad, or links the indicator and starts auto-scroll for two or more. The
 * inner adapter builds one image page per ad and turns a tap into a statistics event plus an
 * action chosen by the ad's openType. The activity is held weakly and checked again on each tap,
 * and mTag, read when pages are built, picks the placeholder and failure images.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.card.cardView.BaseCard;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdsViewCard extends BaseCard{

    /**
     * Weak, so a card kept by a list does not keep the activity alive; click handlers call get()
     * before each use, and bindData replaces the reference on every call.
     */
    private WeakReference<Activity> mActivity;
    private CirclePageIndicator mCirclePageIndicator;
    private AutoScrollViewPager mAdViewPager;
    private View mFrontView;
    /**
     * Only the value "face" changes anything: bindAdViewData then uses the face banner drawable
     * for the placeholder and failure images instead of the default picture.
     */
    private String mTag = "default";

    public static AdsViewCard newInstance(ViewGroup parent){
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, so the parent only supplies layout params and the
        // caller is left to add the view.
        return new AdsViewCard(layoutInflater.inflate(R.layout.ads_card_layout, parent, false));
    }

    private AdsViewCard(View itemView){
        super(itemView);
        // initView has to run here because every other method reads the fields it fills.
        initView();
    }

    public void initView(){
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mAdViewPager = (AutoScrollViewPager) findViewById(R.id.ad_view_pager);
        mFrontView = findViewById(R.id.front_ground);
        // The auto-scroll interval is set once here; startAutoScroll calls in bindData and
        // startViewpagerScroll reuse it.
        mAdViewPager.setInterval(5000);
    }

    public void setViewPagerLayoutParams(RelativeLayout.LayoutParams params){
        if(mAdViewPager != null){
            mAdViewPager.setLayoutParams(params);
            // The same params go to both views so the front view keeps covering exactly the
            // pager's area.
            mFrontView.setLayoutParams(params);
        }
    }

    public void bindData(List<AdBean> adBeans, Activity activity){
        if(mActivity != null){
            // Clearing only drops the weak link to the previous activity; the new reference is
            // created right after.
            mActivity.clear();
            mActivity = null;
        }
        mActivity = new WeakReference<Activity>(activity);
        // Null or empty list: auto-scroll stops, the adapter is removed and pager and indicator
        // are hidden, so isEmpty reports true afterwards.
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
                // A new adapter is made on every call and keeps the caller's list reference as
                // given, so later changes to that list show after update().
                mAdViewPager.setAdapter(new AdsViewPagerAdapter(adBeans));
                // With 3 ads the indicator is linked, given count 3, the pager moves to page 0 and
                // auto-scroll starts; with 1 ad the indicator is hidden and scrolling is stopped.
                if(count > 1){
                    mCirclePageIndicator.setViewPager(mAdViewPager);
                    mCirclePageIndicator.setVisibility(View.VISIBLE);
                    mCirclePageIndicator.setCount(count);
                    mAdViewPager.setCurrentItem(0);
                    mAdViewPager.startAutoScroll();
                } else {
                    mAdViewPager.stopAutoScroll();
                    mCirclePageIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * No-op when there is no adapter; otherwise the pager rereads the caller's list, which the
     * adapter holds directly.
     */
    public void update(){
        if(mAdViewPager != null && mAdViewPager.getAdapter() != null){
            mAdViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    public boolean isEmpty(){
        // True before any bindData with data, after binding a null or empty list, or when the
        // bound list has since been emptied.
        if(mAdViewPager.getAdapter() == null || mAdViewPager.getAdapter().getCount() == 0){
            return true;
        }
        return false;
    }

    /**
     * 设置需要传播的tag
     */
    public void setTag(String tag){
        mTag = tag;
    }

    /**
     * Serves one page per list entry; the page view itself is the key returned by instantiateItem,
     * so isViewFromObject compares by identity.
     */
    private class AdsViewPagerAdapter extends PagerAdapter {
        private List<AdBean> mAdBeans;

        @Override
        public int getCount() {
            return mAdBeans == null ? 0 : mAdBeans.size();
        }

        AdsViewPagerAdapter(List<AdBean> adBeans) {
            mAdBeans = adBeans;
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
            // Inflated without a parent and then added by hand; destroyItem removes that same view
            // object.
            View itemView = getLayoutInflater().inflate(R.layout.choice_share_ad_item, null);
            bindAdViewData(itemView, position);
            container.addView(itemView);
            return itemView;
        }

        private void bindAdViewData(View view, final int position){
            SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.img);
            // Width-to-height ratio 2.6: a page 1080 px wide is drawn about 415 px tall.
            imageView.setAspectRatio(2.6f);
            // mTag is read when each page is built, so setTag only affects pages instantiated
            // after it is called.
            boolean isFaceTag = "face".equals(mTag);
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getLayoutInflater().getContext().getResources());
            GenericDraweeHierarchy hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setBackground(new ColorDrawable(getLayoutInflater().getContext().getResources().getColor(R.color.page_grey_bg)))
                    .setFailureImage(getLayoutInflater().getContext().getResources().getDrawable(isFaceTag ? R.drawable.face_banner_background : R.drawable.default_pic_big), ScalingUtils.ScaleType.CENTER_CROP)
                    .setPlaceholderImage(getLayoutInflater().getContext().getResources().getDrawable(!isFaceTag ? R.drawable.default_pic_big : R.drawable.face_banner_background), ScalingUtils.ScaleType.CENTER_CROP).build();
            // A position outside the list leaves the page with no image and no click handler.
            if(position >= 0 && position < mAdBeans.size()){
                final AdBean adBean = mAdBeans.get(position);
                imageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(adBean.imageUrl)));
                imageView.setHierarchy(hierarchy);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mActivity.get() != null){
                            // The statistics event fires on each tap while the activity is alive,
                            // before the openType check, so it is logged even when openType is
                            // none of 1, 2 or 3.
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10004));
                            // openType 1 opens the in-app web view with redirectUrl and content, 2
                            // passes redirectUrl to YourPetCommandHandlers, 3 starts an external
                            // link intent or shows a toast when nothing can handle it; other
                            // values do nothing further.
                            if(adBean.openType == 1){
                                PublicWebViewActivity.launch(mActivity.get(), adBean.redirectUrl, adBean.content);
                            } else if(adBean.openType == 2){
                                if(mActivity.get() != null){
                                    YourPetCommandHandlers commandHandlers = new YourPetCommandHandlers(mActivity.get());
                                    commandHandlers.executeCommand(adBean.redirectUrl);
                                }
                            } else if(adBean.openType == 3){
                                if(mActivity.get() != null){
                                    Intent intent = IntentUtils.openLink(adBean.redirectUrl);
                                    if(IntentUtils.isIntentAvailable((Context)(mActivity.get()), intent)){
                                        mActivity.get().startActivity(intent);
                                    } else {
                                        ToastUtils.show((Context)mActivity.get(), "无法调用浏览器");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    public void stopViewpagerScroll(){
        // Acts only on a visible pager, so a pager hidden by an empty bind is left untouched;
        // pairs with startViewpagerScroll for pausing and resuming.
        if(mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE){
            mAdViewPager.stopAutoScroll();
        }
    }

    public void startViewpagerScroll(){
        // Starts scrolling on any visible pager, including one bound to a single ad, where
        // bindData had stopped it.
        if(mAdViewPager != null && mAdViewPager.getVisibility() == View.VISIBLE){
            mAdViewPager.startAutoScroll();
        }
    }

}
