/*
 * Shows a user as a nickname and an avatar, passing the model's two auth flags to the avatar view
 * together with the image URI. The class is declared abstract although it adds no abstract
 * methods, so it is used through subclasses; its click hooks are empty.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class SystemUserItem extends AdapterItem<UserBean> {
    public UserAvatarView icon;
    public TextView name;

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

        // Caps the nickname at the screen width minus 140 dp, both read through the application
        // context; on a 1080 px screen at density 3 that is 1080 − 420 = 660 px.
        name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app)-ScreenUtils.dp2px(BaseApplication.app,140));

    }

    @Override
    public void onUpdateViews(UserBean model, int position) {
        super.onUpdateViews(model, position);
        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon))
                            , model.isAuthFlag(), model.isAuthFlagSpecial());
        name.setText(model.nickName);

    }

    @Override
    public void onClickItem(UserBean model, int position) {

    }

    @Override
    public void onLongClickItem(UserBean model, int position) {

    }
}
