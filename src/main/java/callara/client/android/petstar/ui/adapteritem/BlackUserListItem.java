/*
 * Renders a UserBean as a row with avatar, level, nickname plus a sex drawable and an optional
 * city. Views are found in onBindViews, the name width is capped in onSetViews, and onUpdateViews
 * fills them from the bean; the class is concrete and its click hooks do nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class BlackUserListItem extends AdapterItem<UserBean> {

    public View root;
    public SimpleDraweeView icon;
    public TextView name;
    public TextView location;
    public LevelView level;

    @Override
    public int getLayoutResId() {
        return R.layout.black_user_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
        location = (TextView) root.findViewById(R.id.location);
        level = (LevelView) root.findViewById(R.id.level);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();

        // The name is capped at screen width minus dp2px(140), the same cap the attention rows
        // apply.
        name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
    }

    @Override
    public void onUpdateViews(UserBean model, int position) {
        super.onUpdateViews(model, position);

        // The icon always passes through getWebP160PicUrl, with no check that it starts with http.
        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)));
        level.setLevel(model.level);
        name.setText(model.nickName);
        ViewUtils.setRightDrawable(name, model.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        // Both conditions are needed for the city: a non-empty cityName with cityId of 0 or below
        // still hides the view.
        if(!TextUtils.isEmpty(model.cityName) && model.cityId > 0) {
            location.setText(model.cityName);
            location.setVisibility(View.VISIBLE);
        } else {
            location.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickItem(UserBean model, int position) {

    }

    @Override
    public void onLongClickItem(UserBean model, int position) {

    }

}
