/*
 * Shows the face items of one face source as a grid and reports taps. MapFaceGridView hands each
 * page's items to this adapter, and getView binds each cell to the item at its position. Each cell
 * shows a local thumbnail from FaceController for the logged-in account, with the item's name
 * under it. A tap on the icon goes through the cell's ViewHolder to the listener the adapter was
 * built with.
 */
package callara.client.android.petstar.ui.face.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.library.controller.FaceController;
import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

class MapFaceAdapter extends ArrayAdapter<FaceChildBean> {
    private MapFaceGridView.OnMapFaceItemClickedListener mOnMapFaceItemClickedListener;
    private FaceSourceBean mFaceSourceBean;

    private int mItemWidth;
    private int mItemHeight;

    private int mIconWidth;

    public MapFaceAdapter(Context context, FaceSourceBean faceSourceBean, List<FaceChildBean> data, MapFaceGridView.OnMapFaceItemClickedListener onMapFaceItemClickedListener) {
        super(context, R.layout.mapface_item, data);
        this.mFaceSourceBean = faceSourceBean;
        this.mOnMapFaceItemClickedListener = onMapFaceItemClickedListener;
    }

    public MapFaceAdapter(Context context, FaceSourceBean faceSourceBean, FaceChildBean[] data, MapFaceGridView.OnMapFaceItemClickedListener onMapFaceItemClickedListener) {
        super(context, R.layout.mapface_item, data);
        this.mFaceSourceBean = faceSourceBean;
        this.mOnMapFaceItemClickedListener = onMapFaceItemClickedListener;
    }

    /**
     * The height is never below 27 dp. The icon width is the item width minus 12 sp and 6 dp. For
     * example, at 2 px per dp and per sp, a 216 px item gives 216 - 24 - 12 = 180 px.
     * notifyDataSetChanged makes the grid rebind its visible cells.
     */
    public void setItemSize(int itemWidth, int itemHeight) {
        this.mItemWidth = itemWidth;
        this.mItemHeight = Math.max(itemHeight, ScreenUtils.dp2px(getContext(), 27));
        this.mIconWidth = mItemWidth - ScreenUtils.sp2px(getContext(), 12) - ScreenUtils.dp2px(getContext(), 6);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A ViewHolder is built only when a new cell is inflated, and it rides on the view's tag.
        // A recycled view reuses its holder and is rebound below.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.mapface_item, null);

            ViewHolder holder = new ViewHolder();
            holder.icon = (SimpleDraweeView) v.findViewById(R.id.icon);
            holder.name = (TextView) v.findViewById(R.id.name);
            v.setTag(holder);
        }

        FaceChildBean iconFaceItem = getItem(position);

        ViewHolder holder = (ViewHolder) v.getTag();

        // The holder keeps the item bound most recently, so a recycled cell reports its current
        // item when clicked, not the first one it showed.
        holder.iconFaceItem = iconFaceItem;
        holder.icon.setImageURI(FaceController.getInstance().getLocalFaceThumb(AccountManager.getInstance().getLoginAccount(), mFaceSourceBean, iconFaceItem));
        holder.icon.setOnClickListener(holder);

        holder.name.setText(iconFaceItem.name);

        return v;
    }

    /**
     * Being an inner class, the holder reads the adapter's listener when a click happens. A null
     * listener makes clicks do nothing.
     */
    class ViewHolder implements View.OnClickListener {
        FaceChildBean iconFaceItem;

        SimpleDraweeView icon;
        TextView name;

        @Override
        public void onClick(View v) {
            if (mOnMapFaceItemClickedListener != null) {
                mOnMapFaceItemClickedListener.onMapFaceItemClicked(iconFaceItem);
            }
        }
    }
}
