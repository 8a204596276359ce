/*
 * Hosts two pages of comments on one news item, a hot page at index 0 and a newest page at index
 * 1, switched by a segment control or by swiping, with one comment input bar shared by both. The
 * segment control and the pager keep each other in step through setCurrentItem and pageSelected,
 * with mOldPosition guarding against repeated jumps. Whichever page is selected reloads its data
 * and takes over the input bar and its mask. The pager adapter creates or restores the two
 * fragments and keeps the activity's fragment fields pointing at the instances actually in use.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sevenheaven.segmentcontrol.SegmentControl;

import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

public class NewsReviewsActivity extends NewsBaseActivity {

    private static final String NEWID = "newId";

    private TitleBar mTitleBar;

    private SegmentControl mSegmentControl;
    private ViewPager mViewPager;

    private NewsReviewsFragment mNewReviewFragment;
    private NewsReviewsFragment mHotReviewFragment;

    private CommentInputBar mCommentInputBar;
    private View mInputMaskView;

    /**
     * Index of the page last selected; it starts at 0, matching the pager's first page, and lets
     * setCurrentItem ignore clicks on the segment that is already showing.
     */
    private int mOldPosition;
    private long mNewId;

    private NewsReviewAdapter mNewsReviewAdapter;


    /**
     * A null activity makes this a no-op; without the extra, onCreate reads the news id as 0.
     */
    public static void launch(Activity activity, long newId) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewsReviewsActivity.class);
            intent.putExtra(NEWID, newId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_review);

        mNewId = getIntent().getLongExtra(NEWID, 0);

        initTitleBar();

        mSegmentControl = (SegmentControl) findViewById(R.id.segment_control);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        mSegmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                setCurrentItem(index);
            }
        });

        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        mCommentInputBar.listenKeyBoard();
        mCommentInputBar.setMaxLength(500);
        mCommentInputBar.requestInputFocus();
        mCommentInputBar.setInputEditTextHint("添加评论");


        mInputMaskView = findViewById(R.id.input_mask);
        // Touching the mask closes the input bar and returns true, so the touch is consumed and
        // never reaches the list underneath.
        mInputMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });

    }

    public void setSwipeBackIgnoreView(View view) {
        getSwipeBackLayout().setIgnoreTouchView(view);
    }

    public int getCurrentItem() {
        if (mViewPager != null) {
            return mViewPager.getCurrentItem();
        } else {
            return 0;
        }
    }

    public void setCurrentItem(int i) {
        // Clicking the segment that is already selected does nothing; otherwise the page changes
        // without animation, and the pager's listener then calls pageSelected.
        if (mViewPager != null && mOldPosition != i) {
            mOldPosition = i;
            mViewPager.setCurrentItem(i, false);
        }
    }

    /**
     * A posted review is added directly to the newest list, while the hot list reloads because its
     * ordering may change; a fragment that has not been created yet is skipped.
     */
    public void jumpToNewFragmentAddBean(NewsReviewBean newsReviewBean) {
        if (mNewReviewFragment != null){
            mNewReviewFragment.addBean(newsReviewBean);
        }
        if (mHotReviewFragment != null){
            mHotReviewFragment.refreshDataAffterReview();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // getItem reads mCommentInputBar and mInputMaskView, which onCreate assigns, so the
        // adapter must not be attached before those fields are set.
        mNewsReviewAdapter = new NewsReviewAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mNewsReviewAdapter);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The input bar is offered the back key first; only when it does not consume it, for
        // example with the input already closed, does normal back handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCommentInputBar.onBackKeyDown()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each time a page is selected its fragment reloads its data and becomes the owner of the
     * shared input bar and mask, so new comments go to the visible page. For example, swiping to
     * index 1 re-initialises the newest page.
     */
    public void pageSelected(int i) {
        mSegmentControl.setSelectedIndex(i);
        if (i == 0) {
            if (mHotReviewFragment != null) {
                mHotReviewFragment.initData();
                mHotReviewFragment.setCommentInputBar(mCommentInputBar, mInputMaskView);
            }
        } else if (i == 1) {
            if (mNewReviewFragment != null) {
                mNewReviewFragment.initData();
                mNewReviewFragment.setCommentInputBar(mCommentInputBar, mInputMaskView);
            }
        }
        mOldPosition = i;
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
        mTitleBar.setTitleViewIsGone();
    }

    public class NewsReviewAdapter extends FragmentStatePagerAdapter {

        /**
         * Defines the page count of two, so positions are always 0 (hot) or 1 (newest), and
         * getPageTitle only accepts those two indexes.
         */
        private final String[] TITLES = {"最热评论", "最新评论"};

        public NewsReviewAdapter(FragmentManager fm) {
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
            Fragment fragment = null;
            // The fragments are created only once and cached in activity fields, so repeated calls
            // for the same position return the same instance; only the hot page receives the input
            // bar here.
            if (position == 0) {
                if (mHotReviewFragment == null) {
                    mHotReviewFragment = NewsReviewsFragment.newHotInstance(mNewId, true);
                    mHotReviewFragment.setCommentInputBar(mCommentInputBar, mInputMaskView);
                }
                fragment = mHotReviewFragment;
            } else if (position == 1) {
                if (mNewReviewFragment == null) {
                    mNewReviewFragment = NewsReviewsFragment.newNewInstance(mNewId, false);
                }
                fragment = mNewReviewFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After state restoration the base class may return a fragment it rebuilt itself
            // without calling getItem, so the fields are re-pointed at the instance it returned. A
            // replaced hot fragment is given the input bar again, so it stays connected.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item != mHotReviewFragment) {
                mHotReviewFragment = (NewsReviewsFragment) item;
                mHotReviewFragment.setCommentInputBar(mCommentInputBar, mInputMaskView);
            } else if (position == 1) {
                mNewReviewFragment = (NewsReviewsFragment) item;
            }
            return item;
        }


    }

}
