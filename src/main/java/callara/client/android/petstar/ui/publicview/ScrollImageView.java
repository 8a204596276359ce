/*
 * Shows a square, auto-scrolling image carousel with a dot indicator, and opens a full-screen
 * viewer when an image is tapped. initView inflates the layout, sizes the pager and sets its
 * scroll interval. bindData then gives the pager an adapter over the URL list, and auto-scroll
 * starts only when there is more than one image; a null or empty list stops scrolling and hides
 * the pager and indicator. Each page loads its image through Fresco, with rounded corners if a
 * positive radius was set. The host can pause and resume scrolling with stopViewpagerScroll and
 * startViewpagerScroll.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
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

import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.uilibrary.widget.AutoScrollViewPager;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ScrollImageView extends RelativeLayout {
    private String mTag = "default";
    private CirclePageIndicator mCirclePageIndicator;
    private AutoScrollViewPager mAdViewPager;
    private LayoutInflater mLayoutInflater;
    /**
     * Held weakly so the pages' click listeners do not keep the activity alive; each click checks
     * it for null before launching anything.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Corner radius handed to Fresco's RoundingParams; zero or a negative value leaves corners
     * square.
     */
    private int mCornersRadius;

    public ScrollImageView(Context context) {
        super(context);
        initView();
    }

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Must run before any other method, since every other method and the adapter use the inflater,
     * pager and indicator looked up here.
     */
    public void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.ads_layout, this);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mAdViewPager = (AutoScrollViewPager) findViewById(R.id.ad_view_pager);
        // Makes the pager square with side equal to the screen width; a 1080-pixel-wide screen
        // gives a 1080×1080 pager. setViewPagerLayoutParams can replace this later.
        mAdViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenWidth(getContext())));
        mAdViewPager.setInterval(5000);
    }
    /**
     * Overrides the square size set in initView; the call has no effect if the pager was not
     * found.
     */
    public void setViewPagerLayoutParams(RelativeLayout.LayoutParams params){
        if(mAdViewPager!=null){
            mAdViewPager.setLayoutParams(params);
        }
    }
    /**
     * Read only when a page is built, so it should be set before bindData for the pages that
     * bindData creates.
     */
    public void setCornersRadius(int cornersRadius){
        mCornersRadius = cornersRadius;
    }

    public void bindData(final List<String> imageUrls, final Activity activity) {
        // Stored before the list check, so later clicks launch from whichever activity was passed
        // most recently.
        mActivity = new WeakReference<>(activity);
        if (imageUrls != null && !imageUrls.isEmpty()) {
            if (mAdViewPager != null) {
                int count = imageUrls.size();
                mAdViewPager.setVisibility(VISIBLE);
                mCirclePageIndicator.setVisibility(View.VISIBLE);
                // The adapter is set even for a single image, so one URL shows one static page.
                mAdViewPager.setAdapter(new ViewPagerAdapter(imageUrls));
                // Only lists with two or more URLs bind the indicator and scroll. For example, 3
                // URLs give 3 dots, start on page 0 and begin auto-scrolling. With 1 URL the
                // indicator was made visible above but is never bound.
                if (count > 1) {
                    mCirclePageIndicator.setViewPager(mAdViewPager);
                    mCirclePageIndicator.setCount(count);
                    mAdViewPager.setCurrentItem(0);
                    mAdViewPager.startAutoScroll();
                }
            }
        } else {
            if (mAdViewPager != null) {
                // Scrolling is stopped before the adapter is removed, so the pager is not asked to
                // advance over an empty adapter.
                mAdViewPager.stopAutoScroll();
                mAdViewPager.setAdapter(null);
                mAdViewPager.setVisibility(GONE);
            }
            mCirclePageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one page per URL. Each page's own view is the key object returned from
     * instantiateItem, which is why isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private List<String> imageUrls;

        ViewPagerAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent and added to the container by hand; destroyItem removes the
            // same view.
            View view = mLayoutInflater.inflate(R.layout.choice_share_ad_item, null);
            bindAdViewData(view, position);
            container.addView(view);
            return view;
        }

        /**
         * Builds a new Fresco hierarchy for every page: a focus-crop image on a grey background,
         * with the same default drawable as placeholder and failure image.
         */
        private void bindAdViewData(View view, final int position) {
            SimpleDraweeView adImageView = (SimpleDraweeView) view.findViewById(R.id.img);
            adImageView.setAspectRatio(1);
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mLayoutInflater.getContext().getResources());
            GenericDraweeHierarchy hierarchy = builder
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setBackground(new ColorDrawable(mLayoutInflater.getContext().getResources().getColor(R.color.page_grey_bg)))
                    .setFailureImage(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.default_pic_big), ScalingUtils.ScaleType.CENTER_CROP)
                    .setPlaceholderImage(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.default_pic_big), ScalingUtils.ScaleType.CENTER_CROP)
                    .build();
            if (mCornersRadius > 0) {
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadius(mCornersRadius);
                hierarchy.setRoundingParams(roundingParams);
            }
            // If the position is out of range, the page stays without an image URI, without the
            // custom hierarchy and without a click listener.
            if (position >= 0 && position < imageUrls.size()) {
                String url = imageUrls.get(position);
                // The URL is first turned into its WebP variant by ImageDisplayer, then parsed
                // into a Uri.
                adImageView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(url)));
                adImageView.setHierarchy(hierarchy);
                adImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActivity.get() != null) {
                            // Passes the whole list and the tapped index, so the viewer opens on
                            // the same image; a null list becomes an empty array.
                            ShowImagesActivity.launchToPosition(mActivity.get(), imageUrls == null ? new String[0] : imageUrls.toArray(new String[imageUrls.size()]), position);
                        }
                    }
                });
            }
        }
    }

    public void setTag(String tag) {
        mTag = tag;
    }


    /**
     * Only acts when the pager is visible, so it does nothing after bindData has hidden the pager
     * for an empty list.
     */
    public void stopViewpagerScroll() {
        if (mAdViewPager != null && mAdViewPager.getVisibility() == VISIBLE) {
            mAdViewPager.stopAutoScroll();
        }
    }

    /**
     * Same visibility check as stopViewpagerScroll. This can restart scrolling even for a single
     * image, because the check looks only at visibility.
     */
    public void startViewpagerScroll() {
        if (mAdViewPager != null && mAdViewPager.getVisibility() == VISIBLE) {
            mAdViewPager.startAutoScroll();
        }
    }
}
