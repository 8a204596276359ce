/*
 * Shows one category tile as a square icon with its name below, loading the icon from the URL that
 * ImageDisplayer.getWebP320PicUrl builds from the model's icon field. The context passed to the
 * constructor is kept only to read screen metrics when sizing views, and both click hooks do
 * nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.http.bean.CityCategoryBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShopCategoryItem extends AdapterItem<CityCategoryBean> {
    public SimpleDraweeView icon;
    public TextView name;
    private Context context;

    public ShopCategoryItem(Context context) {
        this.context = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_service_type_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.name);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();

        // Divides the screen width left after subtracting 136 dp into three equal columns and uses
        // that value for the icon's width and height and the name's maximum width. On a 1080 px
        // screen at density 3, 136 dp is 408 px, so each side is (1080 − 408) / 3 = 224 px;
        // integer division drops any remainder.
        int width = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 136)) / 3;
        ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        icon.setLayoutParams(layoutParams);
        name.setMaxWidth(width);
    }

    @Override
    public void onUpdateViews(CityCategoryBean model, int position) {
        super.onUpdateViews(model, position);

        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(model.icon)));
        name.setText(model.name);
    }

    @Override
    public void onClickItem(CityCategoryBean model, int position) {

    }

    @Override
    public void onLongClickItem(CityCategoryBean model, int position) {

    }
}
