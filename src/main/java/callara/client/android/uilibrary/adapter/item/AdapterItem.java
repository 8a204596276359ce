/*
 * Base holder for one list row of model type T: subclasses supply the layout id and the click
 * handlers, and this class keeps the root view, model and position. onBindViews must run before
 * onSetViews, since the listeners go on the stored root. The listeners read model and position at
 * click time, so each onUpdateViews call changes what later clicks report without attaching the
 * listeners again.
 */
package callara.client.android.uilibrary.adapter.item;

import android.support.annotation.LayoutRes;
import android.view.View;

/**
 * 列表项的ViewHolder
 *
 * @param <T>
 */
public abstract class AdapterItem<T> {
    protected T model;
    protected int position;
    protected View root;

    /**
     * 初始化View控件
     * @param root
     */
    public void onBindViews(View root) {
        this.root = root;
    }

    /**
     * 设置View
     */
    public void onSetViews() {
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(model, position);
            }
        });
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickItem(model, position);
                // Reports the long press as not consumed, leaving it open to other handling.
                return false;
            }
        });
    }

    /**
     * 设置model数据源以及position
     * @param model
     * @param position
     */
    public void onUpdateViews(T model, int position) {
        this.model = model;
        this.position = position;
    }

    @LayoutRes
    public abstract int getLayoutResId();

    public abstract void onClickItem(T model, int position);

    public abstract void onLongClickItem(T model, int position);
}
