/*
 * Header item that inflates head_text and keeps its single TextView. onUpdateViews and onSetViews
 * do nothing, so the text can only be set through the protected field, for example from a
 * subclass.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;

public class TextHeadItem implements AdapterHeadItem {

    protected TextView mTextView;

    @Override
    public int getLayoutResId() {
        return R.layout.head_text;
    }

    @Override
    public void onBindViews(View root) {
        mTextView = (TextView) root.findViewById(R.id.tv_text);
    }

    @Override
    public void onUpdateViews() {

    }

    @Override
    public void onSetViews() {

    }
}
