/*
 * Hosts three share lists in a swipeable pager with a tab strip: position 0 is
 * ChoiceShareListFragment, 1 MomentsFragment and 2 AttentionShareListFragment. initView builds the
 * views and the adapter, and initViewPager then fills the adapter and restores the page saved in
 * instance state. Scroll, list-head and back-key calls are forwarded to whichever child fragment
 * references are set. Page changes and pausing post an event that stops playing videos, and jump
 * events from the common bus switch the pager to a fixed page.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.JumpToAttentionSharesEvent;
import callara.client.android.petstar.ui.event.JumpToChoiceSharesEvent;
import callara.client.android.petstar.ui.event.JumpToRecommendSharesEvent;
import callara.client.android.petstar.ui.main.share.AttentionShareListFragment;
import callara.client.android.petstar.ui.main.share.ChoiceShareListFragment;
import callara.client.android.petstar.ui.main.share.MomentsFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.uilibrary.tabstrip.PagerSlidingTabStrip;
import callara.client.android.uilibrary.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class SharesFragment extends PetstarFragment {
    /**
     * Bundle key for the pager's current page, saved in onSaveInstanceState and applied in
     * initViewPager.
     */
    private static final String KEY_LAST_FRAGMENT_POSITION  = "lastFragmentPosition";

    public static SharesFragment newInstance() {
        SharesFragment fragment = new SharesFragment();
        return fragment;
    }

    /**
     * Pager adapter over a fixed list of child fragments that also keeps the outer fragment's
     * child references pointing at the instances actually attached.
     */
    public class ShareFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragment;

        public ShareFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Copies the given list, so later changes to the caller's list do not reach the pager;
         * null becomes an empty list and zero pages.
         */
        public void setData(List<Fragment> fragments) {
            if (fragments == null) {
                mFragment = new ArrayList<>();
            } else {
                mFragment = new ArrayList<>(fragments);
            }

            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A page's title comes from the fragment only when it implements ITitleFragment; any
            // other fragment gets an empty tab label.
            Fragment fragment = mFragment == null ? null : mFragment.get(position);
            return fragment != null && fragment instanceof ITitleFragment ? ((ITitleFragment) mFragment.get(position)).getTitle() : "";
        }

        @Override
        public int getCount() {
            // Returns 0 before setData, so the pager never asks getItem for a page while mFragment
            // is null.
            return mFragment == null ? 0 : mFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragment.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After state restore FragmentStatePagerAdapter can hand back a restored fragment
            // rather than the one from getItem, so the outer fields are reassigned to whichever
            // instance the pager really shows.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof ChoiceShareListFragment) {
                mChoiceSharesFragment = (ChoiceShareListFragment) fragment;
            } else if (fragment instanceof MomentsFragment) {
                mMomentsFragment = (MomentsFragment) fragment;
            } else if (fragment instanceof AttentionShareListFragment) {
                mAttentionSharesFragment = (AttentionShareListFragment) fragment;
            }
            return fragment;
        }
    }

    /**
     * Lets a child fragment provide its own tab title to getPageTitle.
     */
    public interface ITitleFragment {
        String getTitle();
    }

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private ShareFragmentAdapter mViewPagerAdapter;
    private ChoiceShareListFragment mChoiceSharesFragment;
    private MomentsFragment mMomentsFragment;
    private AttentionShareListFragment mAttentionSharesFragment;
    private LayoutInflater mLayoutInflater;

    private TitleBar mTitleBar;

    /**
     * Page to select once the pager is built; defaults to 0, the first page, when there is no
     * saved state.
     */
    private int mLastFragmentPosition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLastFragmentPosition = savedInstanceState.getInt(KEY_LAST_FRAGMENT_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when the view was never created, so a later restore falls back to page 0.
        if (outState != null && mViewPager != null) {
            outState.putInt(KEY_LAST_FRAGMENT_POSITION, mViewPager.getCurrentItem());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_shared, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must run first because setListener attaches to the tab strip that initView
        // looks up.
        initView();

        setListener();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Needs the pager, tab strip and adapter created by initView, so it has to follow
        // onViewCreated.
        initViewPager();

        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts auto-scrolling in the child lists that have one; the attention list is not
        // included.
        startViewpagerScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopViewpagerScroll();
        // Videos are stopped as well as banners so nothing keeps playing while the screen is
        // hidden.
        stopAllPlayVideo();
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Forwards to the choice and moments lists only; references still null are skipped.
     */
    public void startViewpagerScroll() {
        if (mChoiceSharesFragment != null) {
            mChoiceSharesFragment.startViewpagerScroll();
        }
        if (mMomentsFragment != null) {
            mMomentsFragment.startViewpagerScroll();
        }
    }

    public void stopViewpagerScroll() {
        if (mChoiceSharesFragment != null) {
            mChoiceSharesFragment.stopViewpagerScroll();
        }
        if (mMomentsFragment != null) {
            mMomentsFragment.stopViewpagerScroll();
        }
    }

    private void initViewPager() {
        // Fresh child instances are made each time, and instantiateItem may replace these
        // references with restored ones.
        mChoiceSharesFragment = ChoiceShareListFragment.newInstance();
        mMomentsFragment = MomentsFragment.newInstance();
        mAttentionSharesFragment = AttentionShareListFragment.newInstance();

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(mChoiceSharesFragment);
        fragmentList.add(mMomentsFragment);
        fragmentList.add(mAttentionSharesFragment);

        mViewPagerAdapter.setData(fragmentList);

        // The adapter is filled before it is attached, so the pager sees all three pages from the
        // start.
        mViewPager.setAdapter(mViewPagerAdapter);

        mPagerSlidingTabStrip.setViewPager(mViewPager);

        // Jumps without animation to the restored page, for example page 2 when the attention list
        // was open.
        mViewPager.setCurrentItem(mLastFragmentPosition, false);
    }

    private void initView() {
        View view = getRootView();

        if (view == null) {
            getActivity().finish();
            return;
        }

        initTitleBar(view);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.pager_tabstrip_shared);

        mPagerSlidingTabStrip.setOnTabItemClickListener(new PagerSlidingTabStrip.OnTabItemClickListener() {
            @Override
            public void onTabItemClick(int oldPosition, int newPosition) {
                // Tapping the tab that is already selected scrolls that list back to its head
                // instead of switching pages.
                if (oldPosition == newPosition) {
                    jumpToListHead(newPosition);
                }
            }
        });

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager_shared);
        // With three pages a limit of 2 keeps every page alive on either side, so the child
        // fragment references stay valid while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_20));

        mViewPagerAdapter = new SharesFragment.ShareFragmentAdapter(getChildFragmentManager());
    }

    private void setListener() {
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any playing video is stopped before the new page shows, then an event is logged
                // with a code that depends on the position.
                stopAllPlayVideo();

                if (position == 0) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12001));
                } else if (position == 2) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12002));
                } else if (position == 1) {
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12000));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Scrolls whichever list is showing back to its head; does nothing before the pager exists.
     */
    public void jumpToListHead() {
        if (mViewPager != null){
            jumpToListHead(mViewPager.getCurrentItem());
        }
    }

    /**
     * Maps a page position to its child fragment; positions outside 0 to 2 and unset references
     * are ignored.
     */
    private void jumpToListHead(int newPosition) {
        if (newPosition == 0) {
            if (mChoiceSharesFragment != null) {
                mChoiceSharesFragment.jumpToListHead();
            }
        } else if (newPosition == 1) {
            if (mMomentsFragment != null) {
                mMomentsFragment.jumpToListHead();
            }
        } else if (newPosition == 2){
            if (mAttentionSharesFragment != null){
                mAttentionSharesFragment.jumpToListHead();
            }
        }
    }

    public void stopAllPlayVideo() {
        // Posts a SinglePlayEvent carrying 0L on the common bus, which video views listening there
        // receive.
        EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(0L));
    }

    private void initTitleBar(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar_shared);

        mTitleBar.setLeftViewIsGone();
        mTitleBar.setRightView(R.drawable.selector_ic_photo);
        mTitleBar.setTitleViewIsGone();

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the activity's hover panel only when interceptAvatar returns false and the
                // host is MainActivity.
                if (!InterceptUtils.interceptAvatar()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity)activity).showHover();
                    }
                }
            }
        });

        // A status-bar tap scrolls the current page's list to its head, using the same
        // page-to-fragment mapping as jumpToListHead.
        mTitleBar.setStatusBarOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 0) {
                    if (mChoiceSharesFragment != null) {
                        mChoiceSharesFragment.jumpToListHead();
                    }
                } else if (mViewPager.getCurrentItem() == 1) {
                    if (mMomentsFragment != null) {
                        mMomentsFragment.jumpToListHead();
                    }
                } else if (mViewPager.getCurrentItem() == 2) {
                    if (mAttentionSharesFragment != null) {
                        mAttentionSharesFragment.jumpToListHead();
                    }
                }
            }
        });
    }

    public void onEventMainThread(JumpToChoiceSharesEvent event) {
        mViewPager.setCurrentItem(0, false);
    }

    public void onEventMainThread(JumpToRecommendSharesEvent event) {
        mViewPager.setCurrentItem(1, false);
    }

    /**
     * Switches to page 2 and scrolls its list to the head, but only once the attention fragment
     * exists.
     */
    public void onEventMainThread(JumpToAttentionSharesEvent event) {
        if (mAttentionSharesFragment != null) {
            mViewPager.setCurrentItem(2, false);
            mAttentionSharesFragment.jumpToListHead();
        }
    }

    /**
     * Since && binds tighter than ||, the choice list is asked first, and the attention list only
     * if the choice list did not handle the key; the moments list is never asked.
     */
    public boolean onBackKeyDown() {
        return mChoiceSharesFragment != null && mChoiceSharesFragment.onBackKeyDown()
                || mAttentionSharesFragment != null && mAttentionSharesFragment.onBackKeyDown();
    }
}
