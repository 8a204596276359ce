/*
 * Shows a list of shares, given as an id array, as horizontal pages, each page being a
 * ShareDetailView. The adapter draws those views from the pooled list mShareDetailViews and marks
 * each one with its pager position. handlePageSelected uses that mark to pick the one selected
 * view, stops video on all views, and later starts auto-play on the selected view only. onCreate
 * must build the pager before onPostCreate attaches the adapter and chooses the first page.
 * pushMore and a share deletion change mShareIds and rebuild the pages.
 */
package callara.client.android.petstar.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.overscroll.OverscrollContainer;
import callara.client.android.uilibrary.overscroll.OverscrollViewPager;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareListDetailActivity extends PetstarActivity implements ISharePushMore {

    private TitleBar mTitleBar;
    private OverscrollViewPager mViewPager;

    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Pool of every page view ever created. Views return to the pool by being marked unused in
     * destroyItem and are only dropped in onDestroy, so the pool never grows past the largest
     * number of pages alive at once.
     */
    private final List<ShareDetailView> mShareDetailViews = new ArrayList<ShareDetailView>();

    /**
     * Backing data for the adapter, indexed by pager position; it grows in pushMore and shrinks in
     * onDeleteShare.
     */
    private List<Long> mShareIds;
    private int mStartPosition;

    /**
     * A null activity is ignored; the ids and the start index travel as the "shareIds" and
     * "position" extras read back in onCreate.
     */
    public static void launch(Activity activity, long[] shareIds, int position) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShareListDetailActivity.class)
                    .putExtra("shareIds", shareIds)
                    .putExtra("position", position));
            activity.overridePendingTransition(R.anim.slide_activityin, R.anim.none_activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerModule(ThirdShareModule.class);
        long[] shareIds = getIntent().getLongArrayExtra("shareIds");
        // Missing or empty ids close the screen at once, so the adapter below never starts with
        // zero pages.
        if (shareIds == null || shareIds.length == 0) {
            finish();
            return;
        }
        mShareIds = new ArrayList<>();
        for (long shareId : shareIds) {
            mShareIds.add(shareId);
        }
        // A missing position reads as -1, and any index outside the list falls back to the first
        // page; for example, position 5 with 3 ids becomes 0.
        mStartPosition = getIntent().getIntExtra("position", -1);
        if (mStartPosition < 0 || mStartPosition >= mShareIds.size()) {
            mStartPosition = 0;
        }

        setContentView(R.layout.activity_share_list_detail);

        initTitleBar();

        mViewPager = (OverscrollViewPager) findViewById(R.id.viewpager);
        mViewPager.getOverscrollView().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                handlePageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (isDestroyedActivity()) {
                    return;
                }

                // Once a drag starts, the selected page hides its overlays before the next page
                // slides in.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    for (ShareDetailView shareDetailView : mShareDetailViews) {
                        if (shareDetailView.isSelecet()) {
                            shareDetailView.hideAll();
                        }
                    }
                }
            }
        });
        // Pulling past the first page closes the screen; pulling past the last page only shows a
        // toast.
        mViewPager.setOverscrollListener(new OverscrollContainer.OverscrollListener() {
            @Override
            public void onOverscrollStart() {
                finish();
            }

            @Override
            public void onOverscrollEnd() {
                Toast.makeText(getApplicationContext(), "没有更多了", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The adapter is attached here rather than in onCreate. Page 0 is handled by hand because
        // ViewPager fires no onPageSelected for the page it already shows, so setCurrentItem(0)
        // would leave no page selected.
        mViewPagerAdapter = new ViewPagerAdapter();
        mViewPager.getOverscrollView().setAdapter(mViewPagerAdapter);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartPosition == 0) {
                    handlePageSelected(mStartPosition);
                } else {
                    mViewPager.getOverscrollView().setCurrentItem(mStartPosition, false);
                }
            }
        }, 200);
    }

    private void handlePageSelected(final int position) {
        // The activity returned by getSecondActivity is asked to load more shares only when it
        // implements IShareLoadMore; new ids then come back through pushMore.
        Activity activity = ActivitiesHelper.getInstance().getSecondActivity();
        if (activity != null && activity instanceof IShareLoadMore) {
            ((IShareLoadMore) activity).loadMore(position);
        }

        for (ShareDetailView shareDetailView : mShareDetailViews) {
            LogUtils.d("demo", "shareDetailView.getFlag():" + shareDetailView.getFlag());
            // getFlag holds the pager position set in instantiateItem, and destroyed views hold
            // -1, so at most the view at this position is selected. Every view stops its video,
            // including the selected one, before the delayed auto-play below.
            if (shareDetailView.getFlag() == position) {
                shareDetailView.setAllowPlay(true);
                shareDetailView.setSelecet(true);
            } else {
                shareDetailView.setAllowPlay(false);
                shareDetailView.setSelecet(false);
            }
            shareDetailView.stopPlayVideo();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delayed task can run after the screen has closed, so it does nothing once
                // the activity is destroyed.
                if (isDestroyedActivity()) {
                    return;
                }

                for (ShareDetailView shareDetailView : mShareDetailViews) {
                    if (shareDetailView.isSelecet() && shareDetailView.isUsed()) {
                        shareDetailView.autoPlayVideo();
                    }
                }
            }
        }, 600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mShareDetailViews.isEmpty()) {
            for (ShareDetailView shareDetailView : mShareDetailViews) {
                shareDetailView.release(true);
            }
        }
        mShareDetailViews.clear();
    }

    @Override
    public void finish() {
        // Views are released with false here and with true again in onDestroy. Fresco's memory
        // caches are cleared off the UI thread, and the slide-out animation mirrors the slide-in
        // used by launch.
        super.finish();

        if (!mShareDetailViews.isEmpty()) {
            for (ShareDetailView shareDetailView : mShareDetailViews) {
                shareDetailView.release(false);
            }
        }

        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Fresco.getImagePipeline().clearMemoryCaches();
                System.gc();
            }
        });

        getActivity().overridePendingTransition(R.anim.none_activity, R.anim.slide_activityout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes first to the selected, in-use page; only when that page does not consume
            // it does the default handling close the screen.
            for (ShareDetailView shareDetailView : mShareDetailViews) {
                if (shareDetailView.isSelecet() && shareDetailView.isUsed()) {
                    if (shareDetailView.onBackKeyDown()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The right button starts with no listener; pages turn it on and off through their
        // ShareDetailViewListener.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        hideTitleBarRight();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void showTitleBarRight() {
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The more button acts only on the page that is both selected and in use.
                for (ShareDetailView shareDetailView : mShareDetailViews) {
                    if (shareDetailView.isSelecet() && shareDetailView.isUsed()) {
                        shareDetailView.showActionMenu();
                    }
                }
            }
        });
    }

    private void hideTitleBarRight() {
        // The icon stays in place and only its click listener is removed, so taps do nothing.
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setRightViewOnClickListener(null);
    }

    @Override
    public void pushMore(List<Long> shareIds) {
        // Null or empty lists are ignored. This method calls mViewPagerAdapter, which exists only
        // after onPostCreate.
        if (shareIds == null || shareIds.isEmpty()) {
            return;
        }
        mShareIds.addAll(shareIds);
        mViewPagerAdapter.notifyDataSetChanged();
        // The rebuilt pages start unselected, so the current page is selected again by hand.
        handlePageSelected(mViewPager.getOverscrollView().getCurrentItem());
    }

    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Number of upcoming getItemPosition calls that must answer POSITION_NONE after a data
         * change.
         */
        private int mChildCount;

        @Override
        public int getCount() {
            return mShareIds != null ? mShareIds.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view goes back to the pool, unused and with flag -1, so handlePageSelected can
            // never select a page that is no longer shown.
            ShareDetailView shareDetailView = (ShareDetailView) object;
            shareDetailView.setShareDetailViewListener(null);
            shareDetailView.setAutoPlay(false);
            shareDetailView.setAllowPlay(false);
            shareDetailView.release(true);
            shareDetailView.setUsed(false);
            shareDetailView.setFlag(-1);
            container.removeView(shareDetailView);
        }

        @Override
        public void notifyDataSetChanged() {
            // The countdown is set from the new page count. For example, after growing from 3 to 5
            // ids, the next 5 getItemPosition calls return POSITION_NONE and later calls fall back
            // to the default.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // After a data change, force the pager to rebuild every existing page
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            ShareDetailView shareDetailView = null;
            // The loop keeps the last unused view it meets, since it has no break; when every view
            // is in use, a new one is created and added to the pool.
            for (ShareDetailView child : mShareDetailViews) {
                if (!child.isUsed()) {
                    shareDetailView = child;
                }
            }
            if (shareDetailView == null) {
                shareDetailView = ShareDetailView.newInstance(ShareListDetailActivity.this);
                mShareDetailViews.add(shareDetailView);
            }
            shareDetailView.setAutoPlay(false);
            shareDetailView.setAllowPlay(false);
            shareDetailView.setUsed(true);
            shareDetailView.setFlag(position);
            shareDetailView.setShareDetailViewListener(new ShareDetailView.ShareDetailViewListener() {
                @Override
                public void onShowMoreBar(ShareDetailView shareDetailView) {
                    showTitleBarRight();
                }

                @Override
                public void onHideMoreBar(ShareDetailView shareDetailView) {
                    hideTitleBarRight();
                }

                @Override
                public void onDeleteShare(ShareDetailView shareDetailView, long deleteShareId) {
                    // When the last page is showing, the selection moves back one. For example,
                    // with 4 ids and page 3 showing, the deleted share's neighbour at index 2 is
                    // shown after removal. Only the first matching id is removed.
                    int selection = mViewPager.getOverscrollView().getCurrentItem();
                    if (selection == mShareIds.size() - 1) {
                        selection--;
                    }
                    Iterator<Long> it = mShareIds.iterator();
                    while (it.hasNext()) {
                        Long shareId = it.next();
                        if (shareId == deleteShareId) {
                            it.remove();
                            break;
                        }
                    }
                    if (mShareIds.isEmpty()) {
                        finish();
                    } else {
                        // Clearing the adapter first makes the pager destroy its current pages
                        // through the old adapter, which returns their views to the pool.
                        // removeAllViewsInLayout then drops any leftover children before the fresh
                        // adapter rebuilds every page.
                        mViewPagerAdapter = new ViewPagerAdapter();
                        mViewPager.getOverscrollView().setAdapter(null);
                        mViewPager.getOverscrollView().removeAllViewsInLayout();
                        mViewPager.getOverscrollView().setAdapter(mViewPagerAdapter);

                        final int finalSelection = selection;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page 0 needs a direct call for the same reason as in
                                // onPostCreate.
                                if (finalSelection == 0) {
                                    handlePageSelected(finalSelection);
                                } else {
                                    mViewPager.getOverscrollView().setCurrentItem(finalSelection, false);
                                }
                            }
                        }, 100);
                    }
                }
            });
            // The view itself is the page key, matching the identity check in isViewFromObject.
            shareDetailView.setup(mShareIds.get(position), null);
            view.addView(shareDetailView);
            return shareDetailView;
        }
    }
}
