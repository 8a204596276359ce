/*
 * Binds a ShareBean to a row made of one ShareTitleView and forwards its three taps. A title tap
 * goes to onClickItem with the current model and position; that method is empty here, so a
 * subclass must override it to react. Pet and attention taps go to abstract hooks.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.ShareTitleView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

public abstract class ShareTitleItem extends AdapterItem<ShareBean> {

    private ShareTitleView shareTitleView;

    /**
     * Reads the model and position fields at tap time, so taps follow whatever bean was bound
     * last.
     */
    private ShareTitleView.OnShareTitleViewListener mOnShareTitleViewListener = new ShareTitleView.OnShareTitleViewListener() {
        @Override
        public void onClickShareTitle(View v) {
            ShareTitleItem.this.onClickItem(model, position);
        }

        @Override
        public void onClickPet(View v) {
            ShareTitleItem.this.onClickPet(model);
        }

        @Override
        public void onClickAttention(View v) {
            ShareTitleItem.this.onClickAttention(model);
        }
    };

    /**
     * Title taps arrive here; overriding this method is how a subclass gives them behavior.
     */
    @Override
    public void onClickItem(ShareBean model, int position) {

    }

    @Override
    public void onLongClickItem(ShareBean model, int position) {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.share_title_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        shareTitleView = (ShareTitleView) root.findViewById(R.id.title_view);
        shareTitleView.setShareTitleClickListener(mOnShareTitleViewListener);
    }

    @Override
    public void onUpdateViews(final ShareBean model, int position) {
        super.onUpdateViews(model, position);
        shareTitleView.setUp(model);
    }

    public abstract void onClickAttention(ShareBean shareBean);

    public abstract void onClickPet(ShareBean shareBean);
}
