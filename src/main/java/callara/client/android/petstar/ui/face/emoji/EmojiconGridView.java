/*
 * Wraps one page of emojis in a grid whose adapter is built once in the constructor from the given
 * array and listener. setItemSize forwards to that adapter, which rebinds every cell to the new
 * size.
 */
package callara.client.android.petstar.ui.face.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.GridView;

import callara.client.android.petstar.R;

public class EmojiconGridView extends FrameLayout {

	private EmojiAdapter mEmojiAdapter;

	private OnEmojiconClickedListener mOnEmojiconClickedListener;

	private Emojicon[] mData;

	public EmojiconGridView(Context context, Emojicon[] emojicons, OnEmojiconClickedListener listener) {
		super(context);
		mData = emojicons;
		mOnEmojiconClickedListener = listener;
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.emojicon_grid, this);
		GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);
		mEmojiAdapter = new EmojiAdapter(getContext(), mData, mOnEmojiconClickedListener);
		gridView.setAdapter(mEmojiAdapter);
	}

	public void setItemSize(int itemWidth, int itemHeight) {
		if (mEmojiAdapter != null) {
			mEmojiAdapter.setItemSize(itemWidth, itemHeight);
		}
	}

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

}
