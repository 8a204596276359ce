/*
 * Binds one page of emoticon strings to grid cells. Each cell is a single TextView that shows
 * either the string or, for the delete marker, a backspace icon. A tap on a cell reaches the
 * page's listener with the string last bound to that cell. Cell size starts at 0 by 0 and takes
 * effect only after setItemSize, which TextFaceGridView forwards from the page view.
 */
package callara.client.android.petstar.ui.face.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

class TextFaceAdapter extends ArrayAdapter<String> {

    /**
     * This may be null, and taps are then ignored; ViewHolder.onClick checks for that.
     */
    private TextFaceGridView.OnTextFaceItemClickedListener mOnTextFaceItemClickedListener;

    /**
     * Both sizes stay 0 until setItemSize is called. Every cell built before that gets 0 by 0
     * layout params.
     */
    private int mItemWidth;
    private int mItemHeight;

    public TextFaceAdapter(Context context, List<String> textfaces, TextFaceGridView.OnTextFaceItemClickedListener l) {
        super(context, R.layout.textface_item, textfaces);
        mOnTextFaceItemClickedListener = l;
    }

    /**
     * The grid view uses this array form; the list form takes the same arguments.
     */
    public TextFaceAdapter(Context context, String[] textfaces, TextFaceGridView.OnTextFaceItemClickedListener l) {
        super(context, R.layout.textface_item, textfaces);
        mOnTextFaceItemClickedListener = l;
    }

    /**
     * The width is taken as given, but the height is raised to at least 27dp. For example, a
     * height of 50px on a screen where 27dp is 81px yields 81px. notifyDataSetChanged rebinds the
     * visible cells so getView applies the new size.
     */
    public void setItemSize(int width, int height) {
        mItemWidth = width;
        mItemHeight = Math.max(height, ScreenUtils.dp2px(getContext(), 27.0F));
        notifyDataSetChanged();
    }

    /**
     * The inflated layout root is used directly as the TextView, so textface_item must have a
     * TextView as its root or the cast fails.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        if (convertView == null) {
            result = View.inflate(getContext(), R.layout.textface_item, null);

            ViewHolder holder = new ViewHolder();
            holder.icon = (TextView) result;
            result.setTag(holder);
        } else {
            result = convertView;
        }
        // Layout params are set on every bind, recycled views included, so a size change reaches
        // old cells too and not only new ones.
        result.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));

        String iconFaceItem = getItem(position);
        // This works for both branches because the holder was stored as the tag when the view was
        // first inflated.
        ViewHolder holder = (ViewHolder) result.getTag();

        holder.iconFaceItem = iconFaceItem;

        // The item is compared with the shared delete marker by equals, so the delete key is
        // picked by its value, not by its position in the page.
        if (TextFace.DELETE.equals(iconFaceItem)) {
            Drawable delbitmap = getContext().getResources().getDrawable(R.drawable.sym_keyboard_delete_holo_dark);

            // ImageSpan draws using the drawable's bounds. Setting them to the intrinsic size
            // makes the icon appear at its natural size.
            delbitmap.setBounds(0, 0, delbitmap.getIntrinsicWidth(), delbitmap.getIntrinsicHeight());
            SpannableString span = new SpannableString(iconFaceItem);

            ImageSpan image = new ImageSpan(delbitmap, ImageSpan.ALIGN_BASELINE);

            // The image span covers the whole item text, so the icon is shown in place of those
            // characters.
            span.setSpan(image, 0, iconFaceItem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.icon.setText(span);
        } else {
            holder.icon.setText(iconFaceItem);
        }
        // The holder acts as the click listener and is rebound on each call. A recycled cell
        // therefore reports the item it shows now, not the one it was built for.
        holder.icon.setOnClickListener(holder);
        return result;
    }

    class ViewHolder implements View.OnClickListener {

        TextView icon;

        String iconFaceItem;

        @Override
        public void onClick(View v) {
            if (null != mOnTextFaceItemClickedListener) {
                mOnTextFaceItemClickedListener.onTextFaceItemClicked(iconFaceItem);
            }
        }
    }
}
