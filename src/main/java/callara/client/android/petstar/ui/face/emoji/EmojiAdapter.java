/*
 * Feeds emojis into a grid of text cells, sized by setItemSize and reporting taps to one listener.
 * Each cell's holder keeps the emoji last bound to it and doubles as the click listener, so a
 * recycled cell always reports what it currently shows.
 */
package callara.client.android.petstar.ui.face.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

class EmojiAdapter extends ArrayAdapter<Emojicon> {

	private int mItemWidth;
	private int mItemHeight;

	private EmojiconGridView.OnEmojiconClickedListener mOnEmojiconClickedListener;

	public EmojiAdapter(Context context, List<Emojicon> data, EmojiconGridView.OnEmojiconClickedListener listener) {
		super(context, R.layout.emojicon_item, data);
		mOnEmojiconClickedListener = listener;
	}

	public EmojiAdapter(Context context, Emojicon[] data, EmojiconGridView.OnEmojiconClickedListener listener) {
		super(context, R.layout.emojicon_item, data);
		mOnEmojiconClickedListener = listener;
	}

	public void setItemSize(int itemWidth, int itemHeight) {
		mItemWidth = itemWidth;
		// Height never drops below 27dp, the icon size set on each cell; e.g. if 27dp is 81px, a
		// requested 60px becomes 81px.
		mItemHeight = Math.max(itemHeight, ScreenUtils.dp2px(getContext(), 27));
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = View.inflate(getContext(), R.layout.emojicon_item, null);
			holder = new ViewHolder();
			// The layout's root view must itself be an EmojiconTextView, or this cast fails.
			holder.icon = (EmojiconTextView) v;
			holder.icon.setIconSize(ScreenUtils.dp2px(getContext(), 27));
			v.setTag(holder);
		}

		// Cell size is applied to new and recycled cells alike, so a later setItemSize takes hold.
		v.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));

		Emojicon emoji = getItem(position);

		holder = (ViewHolder) v.getTag();
		holder.emoji = emoji;

		if (emoji.getValue() == '\uFFFF') {
			Drawable drawable = holder.icon.getResources().getDrawable(emoji.getIcon());

			// The span draws the drawable at its bounds, so give it its minimum size
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			ImageSpan imgSpan = new ImageSpan(drawable);
			SpannableString spanString = new SpannableString("icon");
			// The span covers all four placeholder characters, so only the image is drawn.
			spanString.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.icon.setText(spanString);
		} else {
			holder.icon.setText(emoji.getEmoji());
		}

		// Set on every bind so the holder, now pointing at this position's emoji, handles the tap.
		holder.icon.setOnClickListener(holder);

		return v;
	}

	class ViewHolder implements View.OnClickListener {
		EmojiconTextView icon;
		Emojicon emoji;

		@Override
		public void onClick(View view) {
			if (mOnEmojiconClickedListener != null) {
				mOnEmojiconClickedListener.onEmojiconClicked(emoji);
			}
		}
	}
}
