/*
 * Fills a shop row with the business's icon, name and category description, plus a distance text
 * built by LocationUtils.covertSelfDistance from model.distance. Views are looked up once in
 * onBindViews and filled for each model in onUpdateViews; both click hooks are empty.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.BusinessBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShopItem extends AdapterItem<BusinessBean> {
    public SimpleDraweeView icon;
    public TextView name;
    public TextView type;
    public TextView distance;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_shop_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.name);
        type = (TextView) root.findViewById(R.id.type);
        distance = (TextView) root.findViewById(R.id.distance);
    }

    @Override
    public void onUpdateViews(BusinessBean model, int position) {
        super.onUpdateViews(model, position);
        // A null or empty icon field shows the built-in fallback drawable instead of requesting an
        // image; a non-empty one goes through ImageDisplayer.getSS300PicUrl before it is parsed.
        if (!TextUtils.isEmpty(model.icon)) {
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(model.icon)));
        } else {
            icon.setImageResource(R.drawable.ic_shop_fail_default);
        }
        name.setText(model.name);
        type.setText(model.categoryDesc);
        distance.setText(LocationUtils.covertSelfDistance(model.distance));
    }

    @Override
    public void onClickItem(BusinessBean model, int position) {

    }

    @Override
    public void onLongClickItem(BusinessBean model, int position) {

    }
}
