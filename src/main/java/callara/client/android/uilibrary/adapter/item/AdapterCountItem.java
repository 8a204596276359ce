/*
 * Declares what a list's count-row holder must supply: its layout resource id and hooks that
 * receive the inflated root view, set up its views and refresh them.
 */
package callara.client.android.uilibrary.adapter.item;

import android.support.annotation.LayoutRes;
import android.view.View;

/**
 * 列表统计尾View的ViewHolder
 */
public interface AdapterCountItem {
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
