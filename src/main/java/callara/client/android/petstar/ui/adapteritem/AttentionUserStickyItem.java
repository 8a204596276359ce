/*
 * Renders a header row whose title is one of two fixed labels, chosen from the bound bean's
 * isCommon flag; it has no click behaviour.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

public class AttentionUserStickyItem extends AdapterItem<AttentionUserBean> {

    public TextView title;

    public AttentionUserStickyItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.list_group_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        title = (TextView) root.findViewById(R.id.title);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
    }

    @Override
    public void onUpdateViews(AttentionUserBean model, int position) {
        super.onUpdateViews(model, position);

        // A null model falls into the else branch, so it gets the same title as a bean whose
        // isCommon is true.
        if(model != null && !model.isCommon) {
            title.setText("Ta的关注");
        } else {
            title.setText("共同关注");
        }
    }

    @Override
    public void onClickItem(AttentionUserBean model, int position) {

    }

    @Override
    public void onLongClickItem(AttentionUserBean model, int position) {

    }

}
