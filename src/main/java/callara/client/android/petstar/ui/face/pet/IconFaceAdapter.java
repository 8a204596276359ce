/*
 * Fills a fixed grid of 18 emoji cells from a list of icon faces. Items before the last one go
 * into the cells in order. The last item always goes into the final cell, drawn with a smaller
 * icon. A tap on a bound cell goes through its ViewHolder to the listener the adapter was built
 * with.
 */
package callara.client.android.petstar.ui.face.pet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.face.emoji.EmojiconTextView;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

class IconFaceAdapter extends ArrayAdapter<IconFaceItem> {
    private IconFaceGridView.OnIconFaceItemClickedListener mOnIconFaceItemClickedListener;

    /**
     * The number of real items, kept apart from getCount, which always reports 18.
     */
    private int realCount;
    private int mItemWidth;
    private int mItemHeight;

    public IconFaceAdapter(Context context, List<IconFaceItem> data, IconFaceGridView.OnIconFaceItemClickedListener onIconFaceItemClickedListener) {
        super(context, R.layout.petface_item, data);
        realCount = data.size();
        this.mOnIconFaceItemClickedListener = onIconFaceItemClickedListener;
    }

    public IconFaceAdapter(Context context, IconFaceItem[] data, IconFaceGridView.OnIconFaceItemClickedListener onIconFaceItemClickedListener) {
        super(context, R.layout.petface_item, data);
        realCount = data.length;
        this.mOnIconFaceItemClickedListener = onIconFaceItemClickedListener;
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.mItemWidth = itemWidth;
        // The height is never below 27 dp. Cells keep their inflated size until this is called
        // with a positive height.
        this.mItemHeight = Math.max(itemHeight, ScreenUtils.dp2px(getContext(), 27));

        notifyDataSetChanged();
    }

    // Fixed number of cells per page; the last cell shows the last item
    @Override
    public int getCount() {
        return 18;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = View.inflate(getContext(), R.layout.petface_item, null);

            ViewHolder holder = new ViewHolder();
            // The inflated layout's root view must itself be an EmojiconTextView.
            holder.icon = (EmojiconTextView) v;
            holder.icon.setIconSize(ScreenUtils.dp2px(getContext(), 32));
            v.setTag(holder);
        }

        if (mItemHeight > 0) {
            v.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
        }

        // For example, with 10 items, cells 0 to 8 show items 0 to 8. Cells 9 to 16 get no text or
        // listener in this method, and cell 17 shows item 9.
        if (position < realCount - 1) {
            IconFaceItem iconFaceItem = getItem(position);
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.iconFaceItem = iconFaceItem;
            holder.icon.setText(iconFaceItem.name);
            holder.icon.setOnClickListener(holder);
        } else if (position >= getCount() - 1) {
            IconFaceItem iconFaceItem = getItem(realCount - 1);
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.iconFaceItem = iconFaceItem;
            holder.icon.setText(iconFaceItem.name);
            holder.icon.setOnClickListener(holder);
            // This sets 24 dp, where newly inflated cells start at 32 dp.
            holder.icon.setIconSize(ScreenUtils.dp2px(getContext(), 24));
        }

        return v;
    }

    /**
     * Being an inner class, the holder reads the adapter's listener when a click happens, and a
     * null listener ignores the tap.
     */
    class ViewHolder implements View.OnClickListener {
        IconFaceItem iconFaceItem;
        EmojiconTextView icon;

        @Override
        public void onClick(View v) {
            if (mOnIconFaceItemClickedListener != null) {
                mOnIconFaceItemClickedListener.onIconFaceItemClicked(iconFaceItem);
            }
        }
    }
}
