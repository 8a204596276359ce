package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientException;

/**
 * A picture news item (a gallery): one page per picture with the news title, text and the page
 * counter under it. A tap on a picture hides or shows the title bar and the text.
 */
public class NewsImageTextActivity extends PetstarActivity {

    private static final String EXTRA_NEWS_ID = "newsId";

    private long mNewsId;
    private NewsInfoBean mNewsInfoBean;
    private TitleBar mTitleBar;
    private ViewPager mViewPager;
    private View mDescLayout;
    private TextView mTitleView;
    private TextView mPageView;
    private TextView mSummaryView;
    private LoadingView mLoadingView;
    private Controller mLoadController;

    /**
     * Does nothing when activity is null. The gallery shows no recommendations, so where it was
     * opened from (isLaunchFromRecommend) changes nothing here.
     */
    public static void launch(Activity activity, long newsId, boolean isLaunchFromRecommend) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NewsImageTextActivity.class).putExtra(EXTRA_NEWS_ID, newsId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewsId = getIntent().getLongExtra(EXTRA_NEWS_ID, -1);
        setContentView(R.layout.activity_news_image_text);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mDescLayout = findViewById(R.id.desc_layout);
        mTitleView = (TextView) findViewById(R.id.title);
        mPageView = (TextView) findViewById(R.id.page_number);
        mSummaryView = (TextView) findViewById(R.id.summary);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
            @Override
            public void onClickFailView() {
                loadData();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadData();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLoadController != null) {
            mLoadController.cancelController();
        }
    }

    private void loadData() {
        mLoadController = NewsController.getInstance().getNewsPicsInfo(getLoginAccount(), mNewsId, new Listener<NewsInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                if (mNewsInfoBean == null) {
                    mLoadingView.setLoading(R.string.loading);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NewsInfoBean result, Object... otherResults) {
                showNews(result);
            }

            @Override
            public void onNext(Controller controller, NewsInfoBean result, Object... otherResults) {
                showNews(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (mNewsInfoBean == null) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                }
            }
        });
    }

    private void showNews(NewsInfoBean newsInfoBean) {
        if (newsInfoBean.pictureNews == null || newsInfoBean.pictureNews.isEmpty()) {
            if (mNewsInfoBean == null) {
                mLoadingView.setNoDataVisible(getString(R.string.news_image_text_no_picture));
            }
            return;
        }
        mNewsInfoBean = newsInfoBean;
        mLoadingView.setLoading(false);
        mTitleView.setText(newsInfoBean.title);
        mSummaryView.setText(newsInfoBean.summary);
        int current = mViewPager.getAdapter() == null ? 0 : mViewPager.getCurrentItem();
        mViewPager.setAdapter(new PicturesAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(Math.min(current, newsInfoBean.pictureNews.size() - 1));
        showPageNumber(mViewPager.getCurrentItem());
    }

    private void showPageNumber(int position) {
        mPageView.setText((position + 1) + "/" + mNewsInfoBean.pictureNews.size());
    }

    private void toggleDescription() {
        int visibility = mDescLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        mDescLayout.setVisibility(visibility);
        mTitleBar.setVisibility(visibility);
    }

    private class PicturesAdapter extends FragmentStatePagerAdapter {

        PicturesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mNewsInfoBean.pictureNews.size();
        }

        @Override
        public Fragment getItem(int position) {
            NewsImageTextDetailFragment fragment = NewsImageTextDetailFragment.newInstance(
                    mNewsInfoBean.pictureNews.get(position));
            fragment.setOnClickPictureListener(new OnClickPictureListener() {
                @Override
                public void onClick() {
                    toggleDescription();
                }
            });
            return fragment;
        }
    }
}
