/*
 * Builds a paged emoji picker. The faces in IconFaceHandler.DATA are split into pages of 17, each
 * page ending with the DELETE key, and shown as IconFaceGridView pages in a ViewPager with a
 * circle page indicator. A click in any grid reaches one shared listener, which reports either a
 * backspace or a chosen face to the OnIconFaceListener set by the caller. The static helpers input
 * and backspace apply those two events to an EditText.
 */
package callara.client.android.petstar.ui.face.pet;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class IconFacePageView extends FrameLayout {
    private IconFacePagerAdapter mIconFacePagerAdapter;
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mIconFacesPager;
    
    private List<IconFaceGridView> mAllIconFaceGridViews;
    private int mWidth;
    private int mHeight;
    
    private OnIconFaceListener mOnIconFaceListener;
    
    /**
     * Shared by every page; clicks are dropped silently while no OnIconFaceListener is set.
     */
    private IconFaceGridView.OnIconFaceItemClickedListener mOnIconFaceItemClickedListener = new IconFaceGridView.OnIconFaceItemClickedListener() {
        
        @Override
        public void onIconFaceItemClicked(IconFaceItem iconFaceItem) {
            if (IconFaceHandler.DELETE.name.equals(iconFaceItem.name)) {
                if (mOnIconFaceListener != null) {
                    mOnIconFaceListener.onIconFaceBackspaceClicked();
                }
            } else {
                if (mOnIconFaceListener != null) {
                    mOnIconFaceListener.onIconFaceClicked(iconFaceItem);
                }
            }
        }
    };
    
    public interface OnIconFaceListener {
        public void onIconFaceClicked(IconFaceItem iconFaceItem);
        
        public void onIconFaceBackspaceClicked();
    }

    public IconFacePageView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        // 20dp is taken from the given height before cells are sized, clamped at 0 so a small
        // height never gives a negative cell size.
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        initView();
    }
    
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.petfaces, this);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.cccccc));
        
        mIconFacesPager = (ViewPager) findViewById(R.id.face_pager);
        
        List<IconFaceItem> allIconFaces = new ArrayList<IconFaceItem>();
        
        // DATA iterates in ascending hash order, so page order follows key order rather than the
        // order of IconFaceHandler's static block.
        int count = IconFaceHandler.DATA.size();
        for (int i = 0; i < count; i++) {
            allIconFaces.add(IconFaceHandler.DATA.valueAt(i));
        }

        mAllIconFaceGridViews = new ArrayList<IconFaceGridView>();
        
        // each page holds 17 faces followed by the delete key
        int everyPageIcons = 17;
        // With 93 faces this gives 6 pages: five of 17 and a last one of 8 (indices 85..92), each
        // followed by DELETE. An empty DATA yields no pages and an indicator count of 0.
        for (int i = 0; i < allIconFaces.size(); i+=everyPageIcons) {
            List<IconFaceItem> faceicons = new ArrayList<IconFaceItem>();
            for (int j = 0; j < everyPageIcons;j++) {
                if (i + j >= allIconFaces.size()) {
                    break;
                }
                faceicons.add(allIconFaces.get(i + j));
            }
            faceicons.add(IconFaceHandler.DELETE);
            mAllIconFaceGridViews.add(new IconFaceGridView(getContext(), faceicons.toArray(new IconFaceItem[0]), mOnIconFaceItemClickedListener));
        }
        
        mIconFacePagerAdapter = new IconFacePagerAdapter(mAllIconFaceGridViews);
        mIconFacesPager.setAdapter(mIconFacePagerAdapter);
        mCirclePageIndicator.setCount(mAllIconFaceGridViews.size());
        mCirclePageIndicator.setViewPager(mIconFacesPager);
        // Cells are one sixth of the width by one third of the height, giving 18 cells, matching
        // 17 faces plus DELETE; setSize repeats this when the size changes.
        mIconFacePagerAdapter.setItemSize(mWidth / 6, mHeight / 3);
    }
    
    public void setSize(int width, int height) {
        this.mWidth = width;
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        if (mIconFacePagerAdapter != null) {
            mIconFacePagerAdapter.setItemSize(mWidth / 6, mHeight / 3);
        }
    }
    
    public void setOnIconFaceListener(OnIconFaceListener onIconFaceListener) {
        this.mOnIconFaceListener = onIconFaceListener;
    }
    
    private static class IconFacePagerAdapter extends PagerAdapter {
        private List<IconFaceGridView> gridviews;
        
        public IconFacePagerAdapter(List<IconFaceGridView> gridviews) {
            this.gridviews = gridviews;
        }
        
        public void setItemSize(int width, int height) {
            if (gridviews != null) {
                for (IconFaceGridView gridView : gridviews) {
                    if (gridView != null) {
                        gridView.setItemSize(width, height);
                    }
                }
            }
        }
        
        @Override
        public int getCount() {
            return gridviews == null ? 0 : gridviews.size();
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the test.
            return arg0 == arg1;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Positions run from 0 to getCount()-1, so the modulo leaves them unchanged; each page
            // is a single view instance, removed and re-added as the pager pages it.
            int index = position % gridviews.size();
            container.removeView(gridviews.get(index));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int index = position % gridviews.size();
            container.addView(gridviews.get(index));
            return gridviews.get(index);
        }
    }
    
    public static void input(EditText input, IconFaceItem iconFaceItem) {
        if (input == null || iconFaceItem == null) {
            return;
        }
        // Selection ends can be reversed or collapsed; min and max put them in order, so a
        // selected range is replaced by the name, or the name is inserted at the caret when both
        // ends are equal.
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        // A negative start means there is no selection, so the name is appended at the end.
        if (selectionStart < 0) {
            input.append(iconFaceItem.name);
        } else {
            input.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), iconFaceItem.name, 0, iconFaceItem.name.length());
        }
    }

    public static void backspace(EditText input) {
        // Sends only an ACTION_DOWN for KEYCODE_DEL, flagged as coming from the soft keyboard, so
        // the EditText deletes as it would for a key press; input must not be null.
        KeyEvent keyevent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        input.dispatchKeyEvent(keyevent);
    }
}
