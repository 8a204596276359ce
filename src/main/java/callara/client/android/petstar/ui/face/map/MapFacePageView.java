/*
 * Splits a face source's map items into pages of ten. Each page is a MapFaceGridView, and the
 * pages sit in a ViewPager with a dot indicator. The grid views are built once in initView and
 * kept in a list. The pager adapter adds and removes those same instances, and size changes reach
 * every page. Taps flow from a grid, through an inner listener, to the OnMapFaceListener set on
 * this view.
 */
package callara.client.android.petstar.ui.face.map;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MapFacePageView extends FrameLayout {
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mIconFacesPager;
    private MapFacePagerAdapter mMapFacePagerAdapter;

    private List<MapFaceGridView> mAllIconFaceGridViews;

    private OnMapFaceListener mOnMapFaceListener;

    private FaceSourceBean mFaceSourceBean;
    private int mWidth;
    private int mHeight;

    public MapFacePageView(Context context, FaceSourceBean faceSourceBean, int width, int height) {
        super(context);

        this.mFaceSourceBean = faceSourceBean;
        this.mWidth = width;
        // 30 dp is taken off the given height, and the result is never below zero. For example,
        // 400 px at 2 px per dp leaves 340 px, so each row gets 170 px.
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 30));

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.mapfaces, this);

        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.cccccc));

        mIconFacesPager = (ViewPager) findViewById(R.id.face_pager);

        List<FaceChildBean> allIconFaces = new ArrayList<>();
        allIconFaces.addAll(mFaceSourceBean.maps);

        mAllIconFaceGridViews = new ArrayList<>();

        // 10 faces per page
        for (int i = 0; i < allIconFaces.size(); i += 10) {
            List<FaceChildBean> faceicons = new ArrayList<>();
            // The break ends the last, partial page. For example, 23 items give pages of 10, 10
            // and 3.
            for (int j = 0; j < 10; j++) {
                int position = i + j;
                if (position < allIconFaces.size()) {
                    faceicons.add(allIconFaces.get(position));
                } else {
                    break;
                }
            }
            // The listener passed here is a field with an initializer. That initializer runs
            // before the constructor body calls initView, so it is never null at this point.
            mAllIconFaceGridViews.add(new MapFaceGridView(getContext(), mFaceSourceBean,
                    faceicons.toArray(new FaceChildBean[0]), mOnMapFaceItemClickedListener));
        }

        mMapFacePagerAdapter = new MapFacePagerAdapter(mAllIconFaceGridViews);
        mIconFacesPager.setAdapter(mMapFacePagerAdapter);
        // This passes 0 unless there are at least two pages.
        mCirclePageIndicator.setCount(mAllIconFaceGridViews.size() > 1 ? mAllIconFaceGridViews.size() : 0);
        mCirclePageIndicator.setViewPager(mIconFacesPager);

        // Items are sized for 5 columns and 2 rows, which matches the 10 items per page. For
        // example, a 1080 px width gives 216 px items.
        mMapFacePagerAdapter.setItemSize(mWidth / 5, mHeight / 2);
    }

    /**
     * This recomputes the same way as the constructor and resizes all pages, including ones the
     * pager has not attached.
     */
    public void setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 30));
        if (mMapFacePagerAdapter != null) {
            mMapFacePagerAdapter.setItemSize(mWidth / 5, mHeight / 2);
        }
    }

    public void setOnMapFaceListener(OnMapFaceListener onMapFaceListener) {
        mOnMapFaceListener = onMapFaceListener;
    }

    /**
     * The outer listener is read only when a tap happens, so setOnMapFaceListener can be called
     * after construction. With no listener set, taps are dropped.
     */
    private MapFaceGridView.OnMapFaceItemClickedListener mOnMapFaceItemClickedListener = new MapFaceGridView.OnMapFaceItemClickedListener() {
        @Override
        public void onMapFaceItemClicked(FaceChildBean iconFaceItem) {
            if (mOnMapFaceListener != null) {
                mOnMapFaceListener.onMapFaceClicked(mFaceSourceBean, iconFaceItem);
            }
        }
    };

    private static class MapFacePagerAdapter extends PagerAdapter {
        private List<MapFaceGridView> gridviews;

        public MapFacePagerAdapter(List<MapFaceGridView> gridviews) {
            this.gridviews = gridviews;
        }

        public void setItemSize(int itemWidth, int itemHeight) {
            if (gridviews != null) {
                for (MapFaceGridView gridView : gridviews) {
                    if (gridView != null) {
                        gridView.setItemSize(itemWidth, itemHeight);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return gridviews == null ? 0 : gridviews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is enough to match a page
            // to its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // getCount equals the list size, so the modulo leaves a valid position unchanged.
            position %= gridviews.size();
            container.removeView(gridviews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            position %= gridviews.size();
            container.addView(gridviews.get(position));
            return gridviews.get(position);
        }
    }

    public interface OnMapFaceListener {
        void onMapFaceClicked(FaceSourceBean faceSourceBean, FaceChildBean iconFaceItem);
    }
}
