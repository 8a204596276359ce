package callara.client.android.uilibrary.loadingview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.uilibrary.R;

/**
 * Covers a screen's content while it loads, failed or has nothing to show. Exactly one of the
 * three panels (loading, load failed, no data) is visible while the view is; hiding the view
 * (setLoading(false) etc.) shows the content. A tap on the failure panel calls
 * OnLoadingViewClickFailListener, a tap on the no-data button OnLoadingViewClickNoDataListener.
 * Rows that come to the list beside it after the no-data panel (a review sent, a user followed)
 * hide the view, as the callers that add such rows expect.
 */
public class LoadingView extends FrameLayout {

    public interface OnLoadingViewClickFailListener {
        void onClickFailView();
    }

    public interface OnLoadingViewClickNoDataListener {
        void onClickNoData();
    }

    private final View mLoadingLayout;
    private final TextView mLoadingText;
    private final View mFailLayout;
    private final TextView mFailText;
    private final View mNoDataLayout;
    private final ImageView mNoDataImage;
    private final TextView mNoDataText;
    private final TextView mNoDataButton;

    private OnLoadingViewClickFailListener mOnFailListener;
    private OnLoadingViewClickNoDataListener mOnNoDataListener;

    /** The adapter of the list beside this view, watched while the no-data panel shows, and its count then. */
    private RecyclerView.Adapter mWatchedAdapter;
    private int mWatchedCount;
    private final RecyclerView.AdapterDataObserver mRowsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (mWatchedAdapter != null && mWatchedAdapter.getItemCount() > mWatchedCount) {
                watchRows(false);
                setVisibility(GONE);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }
    };

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_view, this);
        // Touches on the cover do not reach the content beneath.
        setClickable(true);
        mLoadingLayout = findViewById(R.id.loading_view_loading_layout);
        mLoadingText = (TextView) findViewById(R.id.loading_view_loading_text);
        mFailLayout = findViewById(R.id.loading_view_fail_layout);
        mFailText = (TextView) findViewById(R.id.loading_view_fail_text);
        mNoDataLayout = findViewById(R.id.loading_view_no_data_layout);
        mNoDataImage = (ImageView) findViewById(R.id.loading_view_no_data_image);
        mNoDataText = (TextView) findViewById(R.id.loading_view_no_data_text);
        mNoDataButton = (TextView) findViewById(R.id.loading_view_no_data_button);
        mFailLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnFailListener != null) {
                    mOnFailListener.onClickFailView();
                }
            }
        });
        mNoDataButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnNoDataListener != null) {
                    mOnNoDataListener.onClickNoData();
                }
            }
        });
    }

    public void setOnLoadingViewListener(OnLoadingViewClickFailListener listener) {
        mOnFailListener = listener;
    }

    public void setOnNoDataViewListener(OnLoadingViewClickNoDataListener listener) {
        mOnNoDataListener = listener;
    }

    /**
     * true shows the loading panel with the default text, false hides the whole view.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            setLoading(getResources().getString(R.string.loading));
        } else {
            setVisibility(GONE);
        }
    }

    public void setLoading(int textRes) {
        setLoading(getResources().getString(textRes));
    }

    public void setLoading(String text) {
        mLoadingText.setText(text);
        showPanel(mLoadingLayout);
    }

    /**
     * true shows the failure panel with the default text, false hides the whole view.
     */
    public void setLoadFailVisible(boolean visible) {
        if (visible) {
            setLoadFailVisible(getResources().getString(R.string.loading_view_load_fail));
        } else {
            setVisibility(GONE);
        }
    }

    public void setLoadFailVisible(String text) {
        mFailText.setText(text);
        showPanel(mFailLayout);
    }

    /**
     * true shows the no-data panel with the default text, false hides the whole view.
     */
    public void setNoDataVisible(boolean visible) {
        if (visible) {
            setNoDataVisible(getResources().getString(R.string.loading_view_no_data));
        } else {
            setVisibility(GONE);
        }
    }

    public void setNoDataVisible(String text) {
        mNoDataText.setText(text);
        showPanel(mNoDataLayout);
    }

    public void setNoDataDrawable(int drawableRes) {
        mNoDataImage.setImageResource(drawableRes);
        mNoDataImage.setVisibility(VISIBLE);
    }

    public void setNoDataViewBackgroundColor(int color) {
        mNoDataLayout.setBackgroundColor(color);
    }

    /**
     * Gives the no-data panel a button with this text; the panel itself shows on the next
     * setNoDataVisible.
     */
    public void setNoDataButtonShow(String buttonText) {
        mNoDataButton.setText(buttonText);
        mNoDataButton.setVisibility(VISIBLE);
    }

    /**
     * Shows the no-data panel with a button of this text.
     */
    public void setNoDataButtonVisible(String buttonText) {
        setNoDataButtonShow(buttonText);
        showPanel(mNoDataLayout);
    }

    public void setNoDataButtonVisible(String buttonText, int textColor, int backgroundRes) {
        mNoDataButton.setTextColor(textColor);
        mNoDataButton.setBackgroundResource(backgroundRes);
        setNoDataButtonVisible(buttonText);
    }

    public boolean isLoadFail() {
        return getVisibility() == VISIBLE && mFailLayout.getVisibility() == VISIBLE;
    }

    /**
     * True while the view shows one of its own panels (loading, failure, no data) over the
     * screen; the web view screens leave on Back then instead of going back in the page history.
     */
    public boolean isShowContent() {
        return getVisibility() == VISIBLE;
    }

    private void showPanel(View panel) {
        mLoadingLayout.setVisibility(panel == mLoadingLayout ? VISIBLE : GONE);
        mFailLayout.setVisibility(panel == mFailLayout ? VISIBLE : GONE);
        mNoDataLayout.setVisibility(panel == mNoDataLayout ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        watchRows(panel == mNoDataLayout);
    }

    private void watchRows(boolean watch) {
        if (mWatchedAdapter != null) {
            mWatchedAdapter.unregisterAdapterDataObserver(mRowsObserver);
            mWatchedAdapter = null;
        }
        // a list's own row (the parent a RecyclerView) covers no list
        RecyclerView list = watch && getParent() instanceof ViewGroup && !(getParent() instanceof RecyclerView)
                ? findList((ViewGroup) getParent()) : null;
        if (list != null && list.getAdapter() != null) {
            mWatchedAdapter = list.getAdapter();
            mWatchedCount = mWatchedAdapter.getItemCount();
            mWatchedAdapter.registerAdapterDataObserver(mRowsObserver);
        }
    }

    /** The first RecyclerView in the group, outside this view. */
    private RecyclerView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            RecyclerView list = child instanceof RecyclerView ? (RecyclerView) child
                    : child instanceof ViewGroup && child != this ? findList((ViewGroup) child) : null;
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
