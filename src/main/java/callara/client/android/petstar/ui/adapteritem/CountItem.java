/*
 * Renders a footer row holding a count text whose taps are forwarded to onClickItem. It implements
 * AdapterCountItem directly, so it has no bound model, and its update and click hooks are empty
 * for subclasses to override.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;

public class CountItem implements AdapterCountItem {

    public TextView count;

    public CountItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_message_count_foot_list_item;
    }

    @Override
    public void onBindViews(View root) {
        count = (TextView) root.findViewById(R.id.count_text);
        // The listener is attached once at bind time and calls onClickItem, so overriding that
        // method is how a subclass reacts to taps.
        count.setOnClickListener(new OnClickListener(){
            @Override
            public void onClickNotFast(View v) {
                onClickItem();
            }
        });
    }

    @Override
    public void onSetViews() {

    }

    @Override
    public void onUpdateViews() {

    }

    public void onClickItem() {

    }

}
