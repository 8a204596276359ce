/*
 * Declares what a list's header holder must supply: a layout resource id and hooks to receive the
 * inflated root, set up its views and refresh them, without any model or position.
 */
package callara.client.android.uilibrary.adapter.item;

import android.support.annotation.LayoutRes;
import android.view.View;

/**
 * 列表头View的ViewHolder
 */
public interface AdapterHeadItem {
    @LayoutRes
    int getLayoutResId();

    /**
     * 初始化View控件
     * @param root
     */
    void onBindViews(View root);

    /**
     * 设置View
     */
    void onSetViews();

    /**
     * 更新View
     */
    void onUpdateViews();
}
