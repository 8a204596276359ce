/*
 * Shows a two-tab screen of party list fragments, one for all parties and one for subscribed ones,
 * in a ViewPager driven by a sliding tab strip. onCreate finds the views and registers the tab
 * listeners, but the adapter is attached only in onPostCreate, where the "toFeed" extra picks the
 * starting tab. The fragments are created lazily by the adapter, so every listener null-checks
 * them. The mNewParty badge is shared state: it is set from the local store at create time and
 * refreshed from PartyController on resume. It is hidden, with the stored time reset to 0,
 * whenever the second tab is selected or re-tapped. The activity also supplies the views that the
 * sticky header animation fades, scales and moves.
 */
package callara.client.android.petstar.ui.share.party;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import callara.client.android.library.controller.PartyController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.uilibrary.tabstrip.PagerSlidingTabStrip;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.StikkyViewUtils;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class SharePartyActivity extends PetstarActivity implements StikkyViewUtils.GetStikkyAnimationViewCallBack {

    private ViewPager mViewPager;
    private View mFragmentSharedLayout;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private View mNewParty;

    private PartyListFragment mAllPartyListFragment;
    private PartyListFragment mFeedPartyListFragment;

    private ShareFragmentAdapter mViewPagerAdapter;

    private TitleBar mTitleBar;

    /**
     * A null activity makes this a no-op; the screen opens on the first tab because no "toFeed"
     * extra is set.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SharePartyActivity.class));
        }
    }

    /**
     * The "toFeed" extra makes onPostCreate start on the second tab and is also handed to the feed
     * fragment when it is first created.
     */
    public static void launchToFeedParty(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SharePartyActivity.class).putExtra("toFeed", true));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_party);
        mFragmentSharedLayout = findViewById(R.id.fragment_shared_layout);
        mNewParty = findViewById(R.id.new_party);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // With only two pages, a limit of 2 keeps both fragments attached, so the cached fragment
        // fields stay usable after swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_20));
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_tabstrip);
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any tab change stops video playback and resets both headers' animations before
                // the selected list loads its data.
                stopAllPlayVideo();
                if (mAllPartyListFragment != null) {
                    mAllPartyListFragment.resetHeaderAnim();
                }
                if (mFeedPartyListFragment != null) {
                    mFeedPartyListFragment.resetHeaderAnim();
                }
                // Position 0 is the all-parties list and position 1 the subscribed list; each
                // branch logs its own statistics event id.
                if (position == 0) {
                    if (mAllPartyListFragment != null) {
                        mAllPartyListFragment.initData();
                    }
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12039));
                } else if (position == 1) {
                    // Visiting the subscribed tab counts as seeing the new-activity badge, so it
                    // is hidden and the stored time is set to 0.
                    if (mNewParty.getVisibility() == View.VISIBLE) {
                        mNewParty.setVisibility(View.GONE);
                        LocalSystemStore.getInstance().resetNewActivityMsg(SharePartyActivity.this, 0);
                    }

                    if (mFeedPartyListFragment != null) {
                        mFeedPartyListFragment.initData();
                    }
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12040));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mPagerSlidingTabStrip.setOnTabItemClickListener(new PagerSlidingTabStrip.OnTabItemClickListener() {
            @Override
            public void onTabItemClick(int oldPosition, int newPosition) {
                // Only a re-tap on the tab that is already selected does anything here: it scrolls
                // that list back to the top. Ordinary switches are handled by onPageSelected.
                if (oldPosition == newPosition) {
                    if (newPosition == 0) {
                        if (mAllPartyListFragment != null) {
                            mAllPartyListFragment.gotoListTop();
                        }
                    } else if(newPosition == 1) {
                        if (mNewParty.getVisibility() == View.VISIBLE) {
                            mNewParty.setVisibility(View.GONE);
                            LocalSystemStore.getInstance().resetNewActivityMsg(SharePartyActivity.this, 0);
                        }

                        if (mFeedPartyListFragment != null) {
                            mFeedPartyListFragment.gotoListTop();
                        }
                    }
                }
            }
        });
        initTitleBar();
        initMsgTip();
    }

    /**
     * Sets the badge from the stored flag only; the server check happens later in onResume.
     */
    private void initMsgTip() {
        if (LocalSystemStore.getInstance().hasNewActivityMsg(this)) {
            mNewParty.setVisibility(View.VISIBLE);
        } else {
            mNewParty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The adapter is created here, after onCreate, so any tab callback that runs earlier finds
        // the fragment fields still null. If the extra is absent, the screen starts at item 0; the
        // switch uses no smooth scroll.
        mViewPagerAdapter = new ShareFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        mViewPager.setCurrentItem(getIntent().getBooleanExtra("toFeed", false) ? 1 : 0, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server is asked only while the badge is hidden, so a badge that is already shown is
        // never cleared by this check.
        if (mNewParty.getVisibility() == View.GONE) {
            PartyController.getInstance().myActivityDynamic(getLoginAccount(), new Listener<Long>() {

                @Override
                public void onNext(Controller controller, Long time, Object... loadParams) {
                    // A positive time shows the badge and stores that time; zero or a negative
                    // value stores 0 and hides it.
                    if (time > 0) {
                        mNewParty.setVisibility(View.VISIBLE);
                        LocalSystemStore.getInstance().resetNewActivityMsg(SharePartyActivity.this, time);
                    } else {
                        LocalSystemStore.getInstance().resetNewActivityMsg(SharePartyActivity.this, 0);
                        mNewParty.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Builds the two pages and caches each fragment in an activity field so the tab listeners can
     * reach it.
     */
    public class ShareFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles in tab order; their length also sets the page count, so both arrays and getItem
         * must stay in step.
         */
        private final String[] TITLES = {"所有活动", "我订阅的"};

        public ShareFragmentAdapter(FragmentManager fm) {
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
            // A cached instance is returned on repeat calls, so a state adapter re-requesting a
            // page gets the same fragment. Any position other than 0 or 1 returns null.
            PartyListFragment fragment = null;
            if (position == 0) {
                if (mAllPartyListFragment == null) {
                    mAllPartyListFragment = PartyListFragment.newAllPartiesInstance();
                    mAllPartyListFragment.setGetStikkyAnimationViewCallBack(SharePartyActivity.this);
                }
                fragment = mAllPartyListFragment;
            } else if (position == 1) {
                if (mFeedPartyListFragment == null) {
                    // The extra is read here with a default of true, whereas onPostCreate reads it
                    // with a default of false.
                    mFeedPartyListFragment = PartyListFragment.newFeedPartiesInstance(getIntent().getBooleanExtra("toFeed", true));
                    mFeedPartyListFragment.setGetStikkyAnimationViewCallBack(SharePartyActivity.this);
                }
                fragment = mFeedPartyListFragment;
            }
            return fragment;
        }

    }

    public void stopAllPlayVideo() {
        // Posts a SinglePlayEvent on the common event bus; subscribers elsewhere handle stopping
        // playback.
        EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(0));
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The left view acts as back and finishes the activity; the title and right views are
        // hidden.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }


    @Override
    public StikkyViewUtils.OnStikkyListener listener() {
        // No sticky listener is supplied; only the view lists below take part in the animation.
        return null;
    }

    @Override
    public List<View> alpha() {
        // The tab strip is the only view faded.
        ArrayList<View> vls = new ArrayList<>();
        vls.add(mPagerSlidingTabStrip);
        return vls;
    }

    @Override
    public List<View> scale() {
        // The tab strip is also the only view scaled.
        ArrayList<View> vls = new ArrayList<>();
        vls.add(mPagerSlidingTabStrip);
        return vls;
    }

    @Override
    public View translation() {
        // The fragment container is the view moved by the sticky animation.
        return mFragmentSharedLayout;
    }

    @Override
    public int translationHeight() {
        // The translation distance is 48dp, converted to pixels for the current screen.
        return ScreenUtils.dp2px(getContext(), 48.0F);
    }
}
