/*
 * Shows the user's contact lists as three pages of a ViewPager, each a MessageUserListFragment,
 * and a SegmentControl above them switches between the pages. The segment control and the pager
 * drive each other. A segment click moves the pager, and a page change highlights the matching
 * segment and reloads that page's list. The inner adapter creates each list once and also records
 * the instance the pager really uses, so the three fields point at live fragments. Views are bound
 * in onViewCreated and the adapter is attached later in onActivityCreated, which relies on
 * mViewPager already being set.
 */
package callara.client.android.petstar.ui.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sevenheaven.segmentcontrol.SegmentControl;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.MessageUserListFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.utils.ScreenUtils;

public class MessageContactFragment extends PetstarFragment {

    private SegmentControl mSegmentControl;
    private ViewPager mViewPager;
    private MessageFragmentAdapter mViewPagerAdapter;

    private MessageUserListFragment mMyFridentFragment;
    private MessageUserListFragment mAttentionUserFragment;
    private MessageUserListFragment mMyFansFragment;

    public static MessageContactFragment newInstance(){
        return new MessageContactFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_contact, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search type is read from the current page when the user taps, not when the listener
        // is registered; mViewPager is assigned below, so it is set before any tap can happen.
        getUIModule().setViewInertOnClickListener(view, R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // search type for the current page: friends, attentions, fans
                int type = 0;
                // Page 0 maps to type 4, page 1 to type 2 and page 2 to type 3; any other index
                // would pass 0.
                if (mViewPager.getCurrentItem() == 0) {
                    type = 4;
                } else if (mViewPager.getCurrentItem() == 1) {
                    type = 2;
                } else if (mViewPager.getCurrentItem() == 2) {
                    type = 3;
                }
                SearchUserByTypeActivity.launch(getActivity(), type, 1);
            }
        });
        mViewPager = (ViewPager)view.findViewById(R.id.view_pager_contacts);
        // A limit of 3 covers all three pages, so the pager keeps every list alive while swiping
        // instead of tearing it down.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mSegmentControl = (SegmentControl) view.findViewById(R.id.segment_control);
        mSegmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Passing false skips the scroll animation; when the index changes, the pager
                // still fires onPageSelected, which updates the segment highlight and reloads that
                // list.
                mViewPager.setCurrentItem(index, false);
            }
        });

        // Worked example: a 1080px-wide screen at density 3 gives 1080 - 66 = 1014px, and with
        // 300px of measured text that leaves 714 / 6 = 119px of gap per side.
        int viewWidth = ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 22);
        float textWidth = mSegmentControl.getTextMeasureWidth();
        // The divisor 3*2 matches three segments with a gap on each side, and ceil rounds any
        // fraction up before the int cast.
        int gap = (int) Math.ceil((viewWidth - textWidth)/(3*2));
        mSegmentControl.setHorizontalGap(gap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager makes the list pages belong to this fragment rather than to
        // the hosting activity.
        mViewPagerAdapter = new MessageFragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    /**
     * Reloads only the list that was selected. A field is null until the adapter has
     * instantiated that page, and then the reload is skipped.
     */
    private void pageSelected(int position){
        // Keeps the segment highlight in step with swipes, which never go through the segment
        // click listener.
        mSegmentControl.setSelectedIndex(position);
        if (position == 0) {
            if (mMyFridentFragment != null) {
                mMyFridentFragment.initData();
            }
        } else if (position == 1) {
            if (mAttentionUserFragment != null) {
                mAttentionUserFragment.initData();
            }
        } else if (position == 2) {
            if (mMyFansFragment != null) {
                mMyFansFragment.initData();
            }
        }
    }

    public class MessageFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Page order here must match the order in getItem and in pageSelected, and getCount
         * derives the page count from this array.
         */
        private final String[] TITLES = {"好友", "关注", "粉丝"};
        public MessageFragmentAdapter(FragmentManager fm) {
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
            // The pager calls this only when it has no existing fragment for the position, and
            // reusing the field keeps one instance per page.
            Fragment fragment;
            if (position == 0) {
                if (mMyFridentFragment == null) {
                    mMyFridentFragment = MessageUserListFragment.newFriendsInstance();
                }
                fragment = mMyFridentFragment;
            } else if (position == 1) {
                if (mAttentionUserFragment == null) {
                    mAttentionUserFragment = MessageUserListFragment.newAttentionsInstance(false);
                }
                fragment = mAttentionUserFragment;
            } else {
                if (mMyFansFragment == null) {
                    mMyFansFragment = MessageUserListFragment.newFansInstance(false);
                }
                fragment = mMyFansFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a state restore the superclass can return a fragment rebuilt by the
            // FragmentManager without calling getItem, so the fields are overwritten here;
            // otherwise pageSelected would reload an instance that is not on screen.
            Object item = super.instantiateItem(container, position);
            if (item instanceof MessageUserListFragment) {
                if (position == 0) {
                    mMyFridentFragment = (MessageUserListFragment) item;
                } else if (position == 1) {
                    mAttentionUserFragment = (MessageUserListFragment) item;
                } else {
                    mMyFansFragment = (MessageUserListFragment) item;
                }
            }
            return item;
        }
    }
}
