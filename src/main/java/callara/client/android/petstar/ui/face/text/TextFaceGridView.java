/*
 * A single page of the emoticon keyboard. It inflates a layout holding a GridView and fills that
 * grid with a TextFaceAdapter built from the given strings and tap listener. Resize calls pass
 * straight through to the adapter.
 */
package callara.client.android.petstar.ui.face.text;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.GridView;

import callara.client.android.petstar.R;

public class TextFaceGridView extends FrameLayout {
    private String[] mData;
    private TextFaceAdapter mTextFaceAdapter;
    private OnTextFaceItemClickedListener mOnTextFaceItemClickedListener;

    public TextFaceGridView(Context context, String[] data, OnTextFaceItemClickedListener l) {
        super(context);
        mData = data;
        mOnTextFaceItemClickedListener = l;
        initView();
    }

    /**
     * This runs from the constructor, so mData and the listener must be set before it; the adapter
     * is built from them here.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.textface_grid, this);

        GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);

        mTextFaceAdapter = new TextFaceAdapter(getContext(), mData, mOnTextFaceItemClickedListener);
        gridView.setAdapter(mTextFaceAdapter);
    }

    /**
     * The null check covers calls made before initView has built the adapter.
     */
    public void setItemSize(int width, int height) {
        if (mTextFaceAdapter != null) {
            mTextFaceAdapter.setItemSize(width, height);
        }
    }

    public static interface OnTextFaceItemClickedListener {
        void onTextFaceItemClicked(String iconFaceItem);
    }
}
