/*
 * Shows a news article's images in a swipeable full-screen pager with a page counter and a save
 * button. The article bean and the tapped image's URL arrive as intent extras from launch, and the
 * screen closes at once without the bean. NewsFragmentAdapter makes one
 * NewsImageTextDetailFragment per entry of the bean's images list. Each page change, plus the
 * first positioning done once in onCheckData, rewrites the counter through refreshData. The save
 * button passes the current page's image to BusinessControllers and reports the outcome in a
 * toast.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsImageBean;
import callara.client.android.library.bean.PictureNewBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FixedViewPager;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;

public class NewsImageDisplayActivity extends NewsBaseActivity {
    /**
     * Intent extra keys shared by launch and onCreate. The bean is put as a Serializable and read
     * back with getSerializableExtra, so the two sides must stay in step.
     */
    private static final String NEWS_IMAGES = "newsImages";
    private static final String CURR_IMG = "currImg";
    private FixedViewPager mViewPager;
    private TextView mPageNumberView;
    private String mCurrImg;
    /**
     * Set in onCreate before any view work. Later methods read its images list, and getCount
     * returns 0 when it is null.
     */
    public NewsDetailInfoBean mNewsInfoBean;
    /**
     * Guards onCheckData so the pager moves to the tapped image only on the first call, not on
     * every later one.
     */
    private boolean isInit = false;

    public static void launch(Activity activity, NewsDetailInfoBean info, String currUrl) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewsImageDisplayActivity.class);
            intent.putExtra(NEWS_IMAGES, info);
            intent.putExtra(CURR_IMG, currUrl);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewsInfoBean = (NewsDetailInfoBean) getIntent().getSerializableExtra(NEWS_IMAGES);
        mCurrImg = getIntent().getStringExtra(CURR_IMG);
        // Returning right after finish skips setContentView, so no view field is set and the pager
        // is never built for a missing bean.
        if (mNewsInfoBean == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_multipage_news_display);
        initTitleBar();
        mPageNumberView = (TextView) findViewById(R.id.page_number);
        ImageView mDownLoadImg = (ImageView) findViewById(R.id.img_download);
        mDownLoadImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                downloadImg();
            }
        });
        mViewPager = (FixedViewPager) findViewById(R.id.view_pager);
        NewsFragmentAdapter mNewsFragmentAdapter = new NewsFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mNewsFragmentAdapter);
        // Only onPageSelected matters. It keeps the counter in step with swipes and setCurrentItem
        // calls, and the scroll callbacks are left empty.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                refreshData(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setCurrItem() {
        // The start page is the index StringUtils.findImagePosition gives for the tapped URL.
        // refreshData is also called directly, because ViewPager fires onPageSelected only when
        // the item actually changes, so staying on page 0 would leave the counter unset.
        int selImage = StringUtils.findImagePosition(mCurrImg);
        mViewPager.setCurrentItem(selImage);
        refreshData(selImage);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (!isInit) {
            setCurrItem();
            isInit = true;
        }
    }

    /**
     * Builds a one-based "current/total" counter with the current part drawn larger. Example:
     * position 2 of 5 images gives "3/" over characters 0 to 2 at 18sp and "5" over 2 to 3 at
     * 14sp. With no images list it shows 0/0.
     */
    private void refreshData(int position) {
        if (mNewsInfoBean.images != null) {
            String positionDis = (position + 1) + "/";
            String display = positionDis + mNewsInfoBean.images.size();
            SpannableString msp = new SpannableString(display);
            // AbsoluteSizeSpan with dip set to false takes pixels, hence the sp2px conversion.
            msp.setSpan(new AbsoluteSizeSpan(ScreenUtils.sp2px(this, 18), false), 0, positionDis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new AbsoluteSizeSpan(ScreenUtils.sp2px(this, 14), false), positionDis.length(), display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPageNumberView.setText(msp);
        } else {
            mPageNumberView.setText("0/0");
        }

    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * 保存当前页的图片
     */
    private void downloadImg() {
        // A missing bean, a missing list, or a current index at or beyond the list size ends in
        // the failure toast instead of a save.
        if (mNewsInfoBean != null && mNewsInfoBean.images != null) {
            int position = mViewPager.getCurrentItem();
            if (position < mNewsInfoBean.images.size()) {
                downLoadPicToSystemDcim(mNewsInfoBean.images.get(position));
            } else {
                ToastUtils.show(BaseApplication.app, "保存失败");
            }
        } else {
            ToastUtils.show(BaseApplication.app, "保存失败");
        }
    }

    /**
     * 保存图片到系统
     */
    public void downLoadPicToSystemDcim(NewsImageBean mPictureNewBean) {
        if (mPictureNewBean != null && !StringUtils.isEmpty(mPictureNewBean.src)) {
            // The save is asynchronous. onNext gets the Uri of the stored file and shows its path,
            // and onError shows the failure toast. A bean with no src fails at once without
            // calling the controller.
            BusinessControllers.getInstance().saveGifOrPicToSystem(getLoginAccount(), getContext(), mPictureNewBean.src, new Listener<Uri>() {
                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(BaseApplication.app, "保存失败");
                }

                @Override
                public void onNext(Controller controller, Uri result, Object... otherResults) {
                    ToastUtils.show(getContext(), "已保存图片到" + result.getPath());
                }
            });
        } else {
            ToastUtils.show(BaseApplication.app, "保存失败");
        }

    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
     * only the first time a page is needed.
     */
    private class NewsFragmentAdapter extends FragmentPagerAdapter {

        public NewsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page count follows the images list and is 0 when the bean or list is null. getItem
            // is only asked for positions below this count, so its list access happens only when
            // the list exists.
            return mNewsInfoBean != null && mNewsInfoBean.images != null ? mNewsInfoBean.images.size() : 0;
        }

        @Override
        public NewsImageTextDetailFragment getItem(int position) {
            // Each page gets a fresh PictureNewBean holding only the image src, with id fixed at
            // 0. The fragment reads only its image field.
            PictureNewBean pictureNewBean = new PictureNewBean();
            pictureNewBean.id = 0;
            pictureNewBean.image = mNewsInfoBean.images.get(position).src;
            return NewsImageTextDetailFragment.newInstance(pictureNewBean);
        }
    }
}
