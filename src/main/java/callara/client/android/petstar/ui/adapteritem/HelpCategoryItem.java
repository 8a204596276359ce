/*
 * Renders one help category cell for a list adapter: onBindViews looks up the icon and name views,
 * onSetViews sizes them from the screen width, and onUpdateViews fills them from a
 * HelpCategoryBean. A bean whose type is -1 gets a bundled drawable and a fixed label instead of
 * its remote icon and name. Its click and long-click handlers are empty.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class HelpCategoryItem extends AdapterItem<HelpCategoryBean> {
    public SimpleDraweeView icon;
    public TextView categoryName;

    @Override
    public int getLayoutResId() {
        return R.layout.help_list_head_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        categoryName = (TextView) root.findViewById(R.id.category_name);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
        // Four cells share the screen width minus 125dp, and integer division drops the remainder.
        // For example, a 1080px screen where dp2px returns 375 gives (1080 - 375) / 4 = 176px.
        int categoryViewWidth = (ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 125)) / 4;
        // The icon is square, with both its width and its height equal to the computed cell width.
        icon.setLayoutParams(new LinearLayout.LayoutParams(categoryViewWidth, categoryViewWidth));
        categoryName.setLayoutParams(new LinearLayout.LayoutParams(categoryViewWidth, ScreenUtils.dp2px(BaseApplication.app, 30)));
    }

    @Override
    public void onUpdateViews(HelpCategoryBean model, int position) {
        super.onUpdateViews(model, position);
        // type -1 marks the "more" entry, which uses a local image
        if (model.type == -1) {
            icon.setImageDrawable(DrawableUtil.getDrawable(BaseApplication.app, R.drawable.help_category_more_img));
            categoryName.setText("更多");
        } else {
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(model.icon)));
            categoryName.setText(model.name);
        }
    }

    @Override
    public void onClickItem(HelpCategoryBean model, int position) {

    }

    @Override
    public void onLongClickItem(HelpCategoryBean model, int position) {

    }

}
