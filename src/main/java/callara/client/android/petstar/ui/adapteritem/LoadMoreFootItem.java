/*
 * Footer view that shows a progress wheel and fixed loading text at the end of an adapter list.
 * Its content never depends on data, so onUpdateViews does nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.utils.ScreenUtils;

public class LoadMoreFootItem implements AdapterFootItem {
    private Context context;
    private TextView mLoadMoreTitle;
    private ProgressWheel mProgressWheel;
    protected View mLoadingMoreView;

    public LoadMoreFootItem(Context context) {
        this.context = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.load_more_layout;
    }

    @Override
    public void onBindViews(View root) {
        mLoadingMoreView = root;
        mLoadMoreTitle = (TextView) root.findViewById(R.id.load_more_title);
        mProgressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);
        // Color 0 is fully transparent, so whatever lies behind the footer shows through.
        // setClickable(false) means the root itself does not react to clicks.
        root.setBackgroundColor(0);
        root.setClickable(false);
    }

    @Override
    public void onSetViews() {
        // The bar width is 2dp, converted to pixels with the context passed to the constructor.
        mProgressWheel.setBarWidth(ScreenUtils.dp2px(context, 2));
        mLoadMoreTitle.setText("正在加载更多...");
        mLoadMoreTitle.setVisibility(View.VISIBLE);
        mProgressWheel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateViews() {

    }
}
