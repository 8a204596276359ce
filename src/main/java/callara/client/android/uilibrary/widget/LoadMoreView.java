package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.R;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;

/**
 * List footer that shows either "loading more" with a spinner or "no more" without one.
 */
public class LoadMoreView extends FrameLayout {

    private final TextView mTitleView;
    private final ProgressWheel mProgressWheel;

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.load_more_layout, this);
        mTitleView = (TextView) findViewById(R.id.load_more_title);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        noMoreText();
    }

    public void loadMoreText() {
        mTitleView.setText(R.string.load_more_loading);
        mProgressWheel.setVisibility(View.VISIBLE);
    }

    public void noMoreText() {
        mTitleView.setText(R.string.load_more_no_more);
        mProgressWheel.setVisibility(View.GONE);
    }
}
