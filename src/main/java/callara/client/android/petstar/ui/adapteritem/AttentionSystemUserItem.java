/*
 * Renders the user inside an AttentionUserBean as a compact row with avatar and nickname plus a
 * sex drawable. onBindViews finds the two views, onSetViews attaches the avatar click and caps the
 * name width, and onUpdateViews fills them from model.user. Avatar taps go to the abstract
 * onClickIcon; the row click hooks do nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AttentionUserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class AttentionSystemUserItem extends AdapterItem<AttentionUserBean> {

    public UserAvatarView icon;
    public TextView name;

    public AttentionSystemUserItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_list_system_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        icon = (UserAvatarView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // model and position are read at tap time, so the callback gets whatever this item
                // was last bound to.
                onClickIcon(model, position);
            }
        });

        // The name is limited to screen width minus dp2px(140); if that conversion gives 420 on a
        // 1080-pixel-wide screen, the cap is 660 pixels.
        name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
    }

    @Override
    public void onUpdateViews(AttentionUserBean model, int position) {
        super.onUpdateViews(model, position);

        // Both auth flags go to UserAvatarView together with the uri, and the icon passes through
        // getWebP160PicUrl without an http check.
        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.user.icon))
                , model.user.isAuthFlag()
                , model.user.isAuthFlagSpecial()
                );
        name.setText(model.user.nickName);
        ViewUtils.setRightDrawable(name, model.user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
    }

    public abstract void onClickIcon(AttentionUserBean model, int position);

    @Override
    public void onClickItem(AttentionUserBean model, int position) {

    }

    @Override
    public void onLongClickItem(AttentionUserBean model, int position) {

    }

}
