package callara.client.android.petstar.ui.card.cardView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import callara.client.android.petstar.ui.publicview.OnClickListener;

/**
 * 卡片父类，主要获取holder，及设置一些util封装
 */
public abstract class BaseCard extends RecyclerView.ViewHolder {
    /**
     * 填充器
     */
    private LayoutInflater mLayoutInflater;

    public BaseCard(View itemView) {
        super(itemView);
        // Taken once from the item view's context. Subclasses use it to inflate their child rows.
        mLayoutInflater = LayoutInflater.from(itemView.getContext());
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * 设置某个item的可见状态
     *
     * @param viewId    the view's id
     * @param visibiity the new visibility
     */
    public void setViewVisibility(int viewId, int visibiity) {
        // An id missing from the layout is ignored silently, so callers need not check that the
        // view exists.
        View view = itemView.findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibiity);
        }
    }

    /**
     * 设置某个item的可见状态
     *
     * @param parentView 父view
     * @param viewId     the view's id
     * @param visibiity  the new visibility
     */
    public void setViewVisibility(View parentView, int viewId, int visibiity) {
        // A null parent is also a no-op.
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibiity);
            }
        }
    }

    /**
     * 设置某个item的监听
     *
     * @param viewId          the view's id
     * @param onClickListener the new listener
     */
    public void setViewOnClickListener(int viewId, OnClickListener onClickListener) {
        View view = itemView.findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * 设置某个item的监听
     *
     * @param viewId          the view's id
     * @param onClickListener the new listener
     */
    public void setViewOnClickListener(int viewId, View.OnClickListener onClickListener) {
        View view = itemView.findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * 便捷方法，调用itemView下的findViewById
     *
     * @param id the view's id
     */
    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
