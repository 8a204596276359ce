package callara.client.android.petstar.ui.face.pet;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.GridView;

import callara.client.android.petstar.R;

/**
 * One page of pet faces: a GridView inflated from petface_grid, backed by an IconFaceAdapter.
 */
public class IconFaceGridView extends FrameLayout {
    private IconFaceItem[] mData;
    private IconFaceAdapter mIconFaceAdapter;
    private OnIconFaceItemClickedListener mOnIconFaceItemClickedListener;

    public IconFaceGridView(Context context, IconFaceItem[] data, OnIconFaceItemClickedListener l) {
        super(context);
        mData = data;
        mOnIconFaceItemClickedListener = l;
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.petface_grid, this);

        GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);

        mIconFaceAdapter = new IconFaceAdapter(getContext(), mData, mOnIconFaceItemClickedListener);
        gridView.setAdapter(mIconFaceAdapter);
    }

    public void setItemSize(int width, int height) {
        if (mIconFaceAdapter != null) {
            mIconFaceAdapter.setItemSize(width, height);
        }
    }

    public interface OnIconFaceItemClickedListener {
        void onIconFaceItemClicked(IconFaceItem iconFaceItem);
    }
}
