package callara.client.android.uilibrary.calculator.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A calculator keypad: a grid of four keys a row whose labels the owner sets; a tap reports the
 * key's position.
 */
public class CalculatorView extends FrameLayout {

    private final KeyBoardView mKeyBoardView;
    private OnKeyClickListener mOnKeyClickListener;

    public CalculatorView(Context context) {
        this(context, null);
    }

    public CalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mKeyBoardView = new KeyBoardView(context);
        addView(mKeyBoardView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mKeyBoardView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnKeyClickListener != null) {
                    mOnKeyClickListener.onKeyClick(position);
                }
            }
        });
    }

    public KeyBoardView getKeyBoardView() {
        return mKeyBoardView;
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        mOnKeyClickListener = listener;
    }

    public interface OnKeyClickListener {
        void onKeyClick(int position);
    }

    public static class KeyBoardView extends GridView {
        private final List<String> mKeys = new ArrayList<>();
        private final int mKeyHeight;

        public KeyBoardView(Context context) {
            super(context);
            mKeyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, context.getResources().getDisplayMetrics());
            setNumColumns(4);
            setBackgroundColor(Color.parseColor("#DDDDDD"));
            setHorizontalSpacing(1);
            setVerticalSpacing(1);
            setAdapter(new KeyAdapter());
        }

        public void setKeys(List<String> keys) {
            mKeys.clear();
            mKeys.addAll(keys);
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }

        private class KeyAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return mKeys.size();
            }

            @Override
            public Object getItem(int position) {
                return mKeys.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView key = (TextView) convertView;
                if (key == null) {
                    key = new TextView(parent.getContext());
                    key.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, mKeyHeight));
                    key.setGravity(Gravity.CENTER);
                    key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    key.setTextColor(Color.parseColor("#333333"));
                    key.setBackgroundColor(Color.WHITE);
                }
                key.setText(mKeys.get(position));
                return key;
            }
        }
    }
}
