/*
 * Builds a pager of emoji grid pages with a dot indicator and turns taps into emoji or backspace
 * callbacks. initView splits the custom emoji list into pages of 20, appends one extra item to
 * each, and sizes every cell from the view size; setSize repeats that sizing later. Grid taps pass
 * through an internal listener that checks the emoji's value before calling the outer listener,
 * which may be set at any time. Static helpers insert an emoji into, or delete from, an EditText.
 */
package callara.client.android.petstar.ui.face.emoji;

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
import java.util.Arrays;
import java.util.List;

public class EmojiconsPageView extends FrameLayout {
	private CirclePageIndicator mCirclePageIndicator;
	private ViewPager mEmojisPager;
	private List<EmojiconGridView> mAllEmojiconGridViews;
	private EmojisPagerAdapter mEmojisPagerAdapter;

	private int mWidth;
	private int mHeight;

	private EmojiconGridView.OnEmojiconClickedListener mOnEmojiconClickedListener = new EmojiconGridView.OnEmojiconClickedListener() {

		@Override
		public void onEmojiconClicked(Emojicon emojicon) {
			// The outer listener is read at tap time, so a listener set after construction still
			// receives taps; with none set, taps are dropped.
			if (emojicon.getValue() != '\uFFFF') {
				if (mOnEmojiconListener != null) {
					mOnEmojiconListener.onEmojiconClicked(emojicon);
				}
			} else {
				if (mOnEmojiconListener != null) {
					mOnEmojiconListener.onEmojiconBackspaceClicked();
				}
			}
		}
	};

	private OnEmojiconListener mOnEmojiconListener;

	public EmojiconsPageView(Context context, int width, int height) {
		super(context);
		mWidth = width;
		// 20dp is taken off the height and the result clamped at 0; e.g. height 320px with 20dp
		// equal to 60px leaves 260px.
		mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20));
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.emojicons, this);
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
		mCirclePageIndicator.setPageColor(getResources().getColor(R.color.cf4f4f4));
		mEmojisPager = (ViewPager) findViewById(R.id.face_pager);

		List<Emojicon> allEmojicons = new ArrayList<>();
		allEmojicons.addAll(Arrays.asList(Custom.DATA));

		// Each page holds 20 emojis plus a backspace item in a 7 x 3 grid
		mAllEmojiconGridViews = new ArrayList<>();
		// Example: 45 emojis give pages at i = 0, 20 and 40, the last holding 5 emojis plus the
		// extra item; an empty list gives no pages.
		for (int i = 0; i < allEmojicons.size(); i += 20) {
			List<Emojicon> emojicons = new ArrayList<>();
			for (int j = 0; j < 20; j++) {
				if (i + j < allEmojicons.size()) {
					emojicons.add(allEmojicons.get(i + j));
				} else {
					break;
				}
			}
			emojicons.add(Other.DATA[0]);
			mAllEmojiconGridViews.add(new EmojiconGridView(getContext(), emojicons.toArray(new Emojicon[0]), mOnEmojiconClickedListener));
		}
		mEmojisPagerAdapter = new EmojisPagerAdapter(mAllEmojiconGridViews);
		mEmojisPager.setAdapter(mEmojisPagerAdapter);
		mCirclePageIndicator.setCount(mAllEmojiconGridViews.size());
		mCirclePageIndicator.setViewPager(mEmojisPager);
		// Integer division: a 700 x 260 area gives cells of 100 x 86 px, before the adapter's 27dp
		// minimum height applies.
		mEmojisPagerAdapter.setItemSize(mWidth / 7,
				mHeight / 3);
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20));
		if (mEmojisPagerAdapter != null) {
			mEmojisPagerAdapter.setItemSize(mWidth / 7,
					mHeight / 3);
		}
	}

	public void setOnEmojiconListener(OnEmojiconListener listener) {
		mOnEmojiconListener = listener;
	}

	/**
	 * Keeps every grid view alive in the list; pages are only attached to and detached from the
	 * pager, never rebuilt.
	 */
	private static class EmojisPagerAdapter extends PagerAdapter {
		private List<EmojiconGridView> gridviews;

		public EmojisPagerAdapter(List<EmojiconGridView> gridviews) {
			this.gridviews = gridviews;
		}

		public void setItemSize(int itemWidth, int itemHeight) {
			if (gridviews != null) {
				for (EmojiconGridView manageGridView : gridviews) {
					if (manageGridView != null) {
						manageGridView.setItemSize(itemWidth, itemHeight);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return gridviews == null ? 0 : gridviews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(gridviews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(gridviews.get(position));
			return gridviews.get(position);
		}
	}

	public interface OnEmojiconListener {
		void onEmojiconBackspaceClicked();
	
		void onEmojiconClicked(Emojicon emojicon);
	}

	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// A negative start means no selection, so the emoji is appended at the end.
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			// min and max handle a selection made backwards, e.g. start 5 and end 2 replaces
			// characters 2 to 5; an empty selection just inserts at the cursor.
			editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
		}
	}
	
	public static void backspace(EditText editText) {
		// Simulates a delete key press from the soft keyboard
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		editText.dispatchKeyEvent(event);
	}
}
