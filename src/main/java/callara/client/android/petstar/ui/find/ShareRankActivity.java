/*
 * Shows two ranking pages in a ViewPager with a tab strip above it. The page opened first comes
 * from the "initTap" extra. Each time page 0 or 1 is selected, a statistics event with that page's
 * numeric id is sent. RankFragmentAdapter supplies a day-ranking fragment for page 0 and a
 * history-ranking fragment for any other position.
 */
package callara.client.android.petstar.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.tabstrip.PagerSlidingTabStrip;
import callara.client.android.uilibrary.title.TitleBar;

public class ShareRankActivity extends PetstarActivity {
    /**
     * Page indexes that can be passed to launch(activity, initTap): 0 matches the day page and 1
     * the history page.
     */
    public static int TAP_DAY = 0;
    public static int TAP_HISTORY = 1;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private TitleBar mTitleBar;
    private RankFragmentAdapter mViewPagerAdapter;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShareRankActivity.class);
            activity.startActivity(intent);
        }
    }

    public static void launch(Activity activity, int initTap) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShareRankActivity.class).putExtra("initTap", initTap);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_share_rank);
        initTitleBar();
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_tabstrip);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mViewPagerAdapter = new RankFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        mPagerSlidingTabStrip.setViewPager(mViewPager);

        // Falls back to page 0 when the activity was started without the "initTap" extra, as the
        // one-argument launch does.
        mViewPager.setCurrentItem(getIntent().getIntExtra("initTap", 0));
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 send an event, and each has its own fixed statistics id.
                if (position == 0) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12072));
                } else if (position == 1) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12073));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    public class RankFragmentAdapter extends FragmentPagerAdapter {
        /**
         * One title per page. The array length also sets the page count, so adding a page means
         * adding a title here and a branch in getItem.
         */
        private final String[] TITLES = { "\u65e5\u699c", "\u5386\u53f2\u699c" };

        public RankFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets a DayRankFragment created with 0L. Every other position gets a
            // HistoryRankFragment.
            Fragment fragment;
            if (position == 0) {
                fragment = DayRankFragment.newInstance(0L);
            } else {
                fragment = HistoryRankFragment.newInstance();
            }
            return fragment;
        }
    }
}
