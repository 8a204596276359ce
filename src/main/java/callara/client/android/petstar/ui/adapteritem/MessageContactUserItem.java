package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Contact row of the message user lists: avatar and name with a gender icon. With showNote the
 * name is the note the login user set for that user, when there is one. Avatar taps go to
 * onClickIcon.
 */
public abstract class MessageContactUserItem extends AdapterItem<UserBean> {

    private final boolean showNote;
    public UserAvatarView icon;
    public TextView name;

    public MessageContactUserItem(boolean showNote) {
        this.showNote = showNote;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_list_simple_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        icon = (UserAvatarView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.nickname);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (model != null) {
                    onClickIcon(model, position);
                }
            }
        });
    }

    @Override
    public void onUpdateViews(UserBean model, int position) {
        super.onUpdateViews(model, position);
        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)),
                model.isAuthFlag(), model.isAuthFlagSpecial());
        name.setText(showNote ? model.getDisplayName() : model.nickName);
        ViewUtils.setRightDrawable(name, model.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
    }

    @Override
    public void onLongClickItem(UserBean model, int position) {
    }

    public abstract void onClickIcon(UserBean model, int position);
}
