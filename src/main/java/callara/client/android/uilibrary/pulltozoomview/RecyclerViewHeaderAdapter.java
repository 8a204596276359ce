package callara.client.android.uilibrary.pulltozoomview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter for PullToZoomRecyclerViewEx: adapter position 0 is the zoomable header, set by the
 * PullToZoomRecyclerViewEx; the subclass supplies the content rows, whose positions in
 * onBindView start at 0 for adapter position 1.
 */
public abstract class RecyclerViewHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_CONTENT = -1;

    protected final Context mContext;
    private View mHeaderView;

    public RecyclerViewHeaderAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Number of content rows, without the header.
     */
    public abstract int getCount();

    public abstract VH onCreateContentView(ViewGroup parent, int viewType);

    public abstract void onBindView(VH holder, int position);

    void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getCount() + 1;
    }

    /**
     * Subclasses return their own content types and defer to this for position 0.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View header = mHeaderView != null ? mHeaderView : new View(parent.getContext());
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return onCreateContentView(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position != 0) {
            onBindView((VH) holder, position - 1);
        }
    }
}
