/*
 * Builds the paged emoticon keyboard. TextFace.DATA is cut into chunks of 11, the delete marker is
 * added to each, and each chunk becomes a TextFaceGridView page in a ViewPager with a circle
 * indicator. Each grid tap comes back through one internal listener, which routes it to the
 * caller's OnTextFaceListener as an insert or a backspace. The static input and backspace helpers
 * apply those two actions to an EditText. Cell size comes from the view size: 4 columns, and 3
 * rows after 20dp is taken off the height.
 */
package callara.client.android.petstar.ui.face.text;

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

public class TextFacePageView extends FrameLayout {
    private int mWidth;
    private int mHeight;

    private CirclePageIndicator mCirclePageIndicator;
    private List<TextFaceGridView> mAllTextFaceGridViews;
    private ViewPager mIconFacesPager;
    private IconFacePagerAdapter mIconFacePagerAdapter;

    private OnTextFaceListener mOnTextFaceListener;

    /**
     * Every page shares this one listener. Delete-marker taps and other taps are split here, so
     * grids never need to know about the delete key.
     */
    private TextFaceGridView.OnTextFaceItemClickedListener mOnIconFaceItemClickedListener = new TextFaceGridView.OnTextFaceItemClickedListener() {

        @Override
        public void onTextFaceItemClicked(String iconFaceItem) {
            if (TextFace.DELETE.equals(iconFaceItem)) {
                //用户点击了删除按钮
                if (mOnTextFaceListener != null) {
                    mOnTextFaceListener.onTextFaceBackspaceClicked();
                }
            } else {
                //用户点击了某个图标
                if (mOnTextFaceListener != null) {
                    mOnTextFaceListener.onTextFaceClicked(iconFaceItem);
                }
            }
        }
    };

    public TextFacePageView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        // 20dp is taken off the height before it is split into rows. If the result would be
        // negative, it is clamped to 0.
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.textfaces, this);

        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.cccccc));

        mIconFacesPager = (ViewPager) findViewById(R.id.face_pager);

        //所有文字表情数据
        List<String> allIconFaces = new ArrayList<String>();
        // Copies the shared list at build time, so later edits to TextFace.DATA do not change this
        // view's pages.
        allIconFaces.addAll(TextFace.DATA);

        //按页分组，每页末尾附加删除按钮
        mAllTextFaceGridViews = new ArrayList<TextFaceGridView>();
        // For example, 98 entries give start values 0, 11, …, 88, which makes 9 pages. The last
        // page takes entries 88 to 97; the break stops it after 10.
        int pageNum = 11;
        for (int start = 0; start < allIconFaces.size(); start = start + pageNum) {
            List<String> faceicons = new ArrayList<String>();
            for (int j = 0; j < pageNum; j++) {
                int position = start + j;
                if (position >= allIconFaces.size()) {
                    break;
                }
                faceicons.add(allIconFaces.get(position));
            }
            // Every page ends with the delete key, so each page holds at most 12 cells.
            faceicons.add(TextFace.DELETE);
            mAllTextFaceGridViews.add(new TextFaceGridView(getContext(),
                    faceicons.toArray(new String[]{}), mOnIconFaceItemClickedListener));
        }

        //pager 适配器
        mIconFacePagerAdapter = new IconFacePagerAdapter(mAllTextFaceGridViews);

        mIconFacesPager.setAdapter(mIconFacePagerAdapter);
        mCirclePageIndicator.setCount(mAllTextFaceGridViews.size());
        mCirclePageIndicator.setViewPager(mIconFacesPager);
        // 12 cells fit a 4 by 3 grid. For example, a width of 720 gives cells 180 wide, and a
        // height of 400 with 20dp equal to 60px gives (400 − 60) / 3 = 113. The adapter then
        // raises that to at least 27dp.
        mIconFacePagerAdapter.setItemSize(mWidth / 4, mHeight / 3);
    }

    /**
     * 重新设置尺寸并在尺寸改变后刷新文字表情
     */
    public void setSize(int width, int height) {
        // Uses the same 20dp reserve and 4 by 3 split as the constructor, so resizing gives the
        // same layout as building fresh with these sizes.
        mWidth = width;
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20.0F));
        if (mIconFacePagerAdapter != null) {
            mIconFacePagerAdapter.setItemSize(mWidth / 4, mHeight / 3);
        }
    }

    /**
     * 设置文字表情监听
     */
    public void setOnTextFaceListener(OnTextFaceListener l) {
        // May be set at any time, and may be null. The shared grid listener reads this field on
        // each tap.
        mOnTextFaceListener = l;
    }

    /**
     * 插入文字表情
     */
    public static void input(EditText v, String textface) {
        // Either argument being null makes this a silent no-op.
        if (v == null || textface == null) {
            return;
        }
        int start = v.getSelectionStart();
        int end = v.getSelectionEnd();
        // A negative selection start means the field has no cursor, so the text is added at the
        // end.
        if (start < 0) {
            v.append(textface);
        } else {
            // The selection can run backwards, with end before start, so min and max give a valid
            // range. The selected text is replaced; if nothing is selected, the emoticon is
            // inserted at the cursor.
            v.getText().replace(Math.min(start, end), Math.max(start, end),
                    textface, 0, textface.length());
        }
    }

    /**
     * 删除文字表情
     */
    public static void backspace(EditText v) {
        // Action 0 is ACTION_DOWN, so this sends a single DEL key-down, marked as coming from the
        // soft keyboard. The EditText handles it as one backspace at the cursor.
        KeyEvent event = new KeyEvent(0, 0, 0,   KeyEvent.KEYCODE_DEL, 0, 0, 0,
                0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        v.dispatchKeyEvent(event);
    }

    public static interface OnTextFaceListener {
        /**
         * 文字表情点击
         */
        void onTextFaceClicked(String icon);

        /**
         * 文字表情删除点击
         */
        void onTextFaceBackspaceClicked();
    }

    /**
     * Holds the page grids built once in initView. It adds them to and removes them from the pager
     * as needed and never makes new pages.
     */
    private static class IconFacePagerAdapter extends PagerAdapter {
        private List<TextFaceGridView> gridviews;

        public IconFacePagerAdapter(List<TextFaceGridView> views) {
            this.gridviews = views;
        }

        /**
         * Applies one cell size to every page, including pages that are not attached to the pager
         * right now.
         */
        public void setItemSize(int width, int height) {
            if (gridviews != null) {
                for (TextFaceGridView gridView : gridviews) {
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
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // getCount equals the list size, so position is always below it and the modulo returns
            // position unchanged.
            int count = position % gridviews.size();
            view.removeView(gridviews.get(count));
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The same grid object is added and returned, which keeps it matched with
            // isViewFromObject and destroyItem.
            int count = position % gridviews.size();
            view.addView(gridviews.get(count));
            return gridviews.get(count);
        }
    }
}
