/*
 * Builds one page of map faces. It inflates the mapface_grid layout into this FrameLayout and
 * attaches a MapFaceAdapter over the page's items to its GridView. Size changes and the click
 * listener are passed through to that adapter.
 */
package callara.client.android.petstar.ui.face.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.GridView;

import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.petstar.R;

public class MapFaceGridView extends FrameLayout {
    private MapFaceAdapter mMapFaceAdapter;

    private OnMapFaceItemClickedListener mOnMapFaceItemClickedListener;

    private FaceSourceBean mFaceSourceBean;
    private FaceChildBean[] mData;

    public MapFaceGridView(Context context, FaceSourceBean faceSourceBean, FaceChildBean[] data, OnMapFaceItemClickedListener onMapFaceItemClickedListener) {
        super(context);
        this.mFaceSourceBean = faceSourceBean;
        this.mData = data;
        this.mOnMapFaceItemClickedListener = onMapFaceItemClickedListener;

        // The adapter is created here, in the constructor, so it exists before setItemSize can be
        // called.
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.mapface_grid, this);

        final GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);

        mMapFaceAdapter = new MapFaceAdapter(getContext(), mFaceSourceBean, mData, mOnMapFaceItemClickedListener);
        gridView.setAdapter(mMapFaceAdapter);
    }

    /**
     * This only passes the size on. The adapter applies the size floor and redraws.
     */
    public void setItemSize(int itemWidth, int itemHeight) {
        if (mMapFaceAdapter != null) {
            mMapFaceAdapter.setItemSize(itemWidth, itemHeight);
        }
    }

    /**
     * MapFaceAdapter calls this with the face item whose icon was tapped.
     */
    public interface OnMapFaceItemClickedListener {
        void onMapFaceItemClicked(FaceChildBean faceChildBean);
    }
}
