/*
 * Shows the account's bubbles as a paged grid. onActivityCreated asks BusinessControllers for all
 * bubbles, stores them in mBubbles and sizes mBubblesRecyclers to the number of pages.
 * BubblesViewPagerAdapter then builds one GridView page per slot on demand, each backed by a
 * BubblesRecyclerAdapter over that page's slice. Page size is four columns times one or two rows,
 * chosen by the isHighScreenMode argument passed to newInstance. Taps map back to an index in
 * mBubbles and go to the BubblesFragmentListener, and release empties the list and evicts each
 * icon's file URI from Fresco's memory cache on a background thread.
 */
package callara.client.android.photo.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Bubble;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class BubblesFragment extends PetstarFragment {

    private static final int NUMCOLUMNS = 4;
    private static final int NUMROWS_LOW = 1;
    private static final int NUMROWS_HIGH = 2;

    private LayoutInflater mLayoutInflater;
    private View mRootView;
    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;
    /**
     * One cached page view per ViewPager position, null until onNext knows how many pages exist; a
     * null array makes the adapter report zero pages, and a null slot means that page has not been
     * built yet.
     */
    private View[] mBubblesRecyclers = null;
    private BubblesViewPagerAdapter mBubblesViewPagerAdapter;
    /**
     * Read from the arguments in onViewCreated, so getPageNum only gives the right page size once
     * the view exists.
     */
    private boolean isHighScreenMode;
    private BubblesFragmentListener mBubblesFragmentListener;
    /**
     * Flat list of bubbles in display order; page p holds indices p*getPageNum() up to but not
     * including (p+1)*getPageNum().
     */
    private final List<Bubble> mBubbles = new ArrayList<Bubble>();

    public interface BubblesFragmentListener {
        void onCloseBubbles();
        void onChoiceBubble(Bubble bubble);
    }

    public static BubblesFragment newInstance(boolean isHighScreenMode) {
        BubblesFragment fragment = new BubblesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHighScreenMode", isHighScreenMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bubbles per page: 4 in low mode (4 x 1) and 8 in high mode (4 x 2).
     */
    private int getPageNum() {
        int numRows;
        if (isHighScreenMode) {
            numRows = NUMROWS_HIGH;
        } else {
            numRows = NUMROWS_LOW;
        }
        return NUMCOLUMNS * numRows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_camera_bubbles, null);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");
        // Only low-screen mode shows and wires the back button; its click asks the listener, if
        // one is set, to close the bubbles.
        if (!isHighScreenMode) {
            getUIModule().setViewVisibility(R.id.back, View.VISIBLE);
            getUIModule().setViewInertOnClickListener(R.id.back, new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    if (mBubblesFragmentListener != null) {
                        mBubblesFragmentListener.onCloseBubbles();
                    }
                }
            });
        }
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mBubblesViewPagerAdapter = new BubblesViewPagerAdapter();
        mViewPager.setAdapter(mBubblesViewPagerAdapter);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mCirclePageIndicator.setPageColor(Color.parseColor("#33000000"));
        mCirclePageIndicator.setFillColor(Color.parseColor("#88000000"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Completion and error only check that the fragment is still attached, so onNext is the
        // only callback that changes the UI.
        BusinessControllers.getInstance().getAllBubbles(getLoginAccount(),
                new Listener<List<Bubble>>() {

                    @Override
                    public void onComplete(Controller controller) {
                        if (getActivity() == null) {
                            return;
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        if (getActivity() == null) {
                            return;
                        }
                    }

                    @Override
                    public void onNext(Controller controller, List<Bubble> bubbles,
                            Object... otherResults) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (bubbles != null && !bubbles.isEmpty()) {
                            mBubbles.addAll(bubbles);
                            // Page count is the size divided by the page size, rounded up: with 10
                            // bubbles in high mode, 10 / 8 = 1, plus 1 for the remainder of 2,
                            // gives two pages. A null or empty result leaves the array as it was.
                            mBubblesRecyclers = new View[bubbles.size() / getPageNum()
                                    + (bubbles.size() % getPageNum() > 0 ? 1 : 0)];
                        }
                        // Runs even when nothing arrived, so the indicator count always matches
                        // the adapter's getCount.
                        mBubblesViewPagerAdapter.notifyDataSetChanged();
                        mCirclePageIndicator.setViewPager(mViewPager);
                        mCirclePageIndicator.setCount(mBubblesViewPagerAdapter.getCount());
                    }
                });
    }

    public void release() {
        // Copies and then clears mBubbles on the calling thread, so the background loop iterates a
        // private list that later changes to mBubbles cannot affect.
        final List<Bubble> bubbles = new ArrayList<Bubble>(mBubbles);
        mBubbles.clear();
        runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                for (Bubble bubble : bubbles) {
                    // Builds the same file URI that getView loads, so the eviction hits the icon's
                    // cached entry.
                    Uri uri = new Uri.Builder().scheme("file").path(bubble.defaultIconName)
                            .build();
                    Fresco.getImagePipeline().evictFromMemoryCache(uri);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that clicks or closes arriving after destruction reach no listener.
        mBubblesFragmentListener = null;
    }
    
    public void setBubblesFragmentListener(BubblesFragmentListener listener) {
        mBubblesFragmentListener = listener;
    }

    private class BubblesViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mBubblesRecyclers == null ? 0 : mBubblesRecyclers.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are their own keys, because instantiateItem returns the page view itself.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cached page stays in mBubblesRecyclers and is re-added
            // by instantiateItem.
            container.removeView(mBubblesRecyclers[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mBubblesRecyclers[position] == null) {
                View contentView = mLayoutInflater
                        .inflate(R.layout.bubbles_viewpager_item, container, false);
                GridView recyclerView = (GridView) contentView.findViewById(R.id.bubbles_recycler_view);
                recyclerView.setNumColumns(NUMCOLUMNS);
                List<Bubble> bubbles = new ArrayList<Bubble>();
                // Copies this page's slice and skips indices past the end: page 1 of 10 bubbles in
                // high mode walks 8 to 15 and keeps 8 and 9.
                for (int i = position * getPageNum(); i < (position + 1) * getPageNum(); i++) {
                    if (i < mBubbles.size()) {
                        bubbles.add(mBubbles.get(i));
                    }
                }
                recyclerView.setAdapter(new BubblesRecyclerAdapter(bubbles));
                recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Turns the cell position within the current page into an index in
                        // mBubbles: cell 1 on the second page in high mode is 1*8 + 1 = 9.
                        int index = mViewPager.getCurrentItem()*getPageNum() + position;
                        Bubble bubble = mBubbles.get(index);
                        if (mBubblesFragmentListener != null) {
                            mBubblesFragmentListener.onChoiceBubble(bubble);
                        }
                    }
                });
                mBubblesRecyclers[position] = contentView;
            }
            container.addView(mBubblesRecyclers[position]);
            return mBubblesRecyclers[position];
        }
    }

    private class BubblesRecyclerAdapter extends BaseAdapter {

        private List<Bubble> bubbles;

        public BubblesRecyclerAdapter(List<Bubble> bubbles) {
            this.bubbles = bubbles;
        }

        @Override
        public int getCount() {
            return bubbles == null ? 0 : bubbles.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns no item and a zero id; onItemClick looks the bubble up in mBubbles by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            BubblesViewHolder viewHolder = null;
            // New cells are inflated with a fixed 62 dp height and get a holder in their tag;
            // recycled cells reuse that holder, so each call only sets the icon URI.
            if (contentView == null) {
                contentView = mLayoutInflater.inflate(R.layout.bubble_item_view, null);
                int height = ScreenUtils.dp2px(getContext(), 62.0f);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, height);
                contentView.setLayoutParams(params);
                viewHolder = new BubblesViewHolder(contentView);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (BubblesViewHolder) contentView.getTag();
            }
            Uri uri = new Uri.Builder().scheme("file").path(bubbles.get(position).defaultIconName).build();
            viewHolder.icon.setImageURI(uri);
            return contentView;
        }
    }

    private class BubblesViewHolder {
        public SimpleDraweeView icon;

        public BubblesViewHolder(View contentView) {
            icon = (SimpleDraweeView) contentView.findViewById(R.id.icon);
        }
    }
}
