/*
 * Binds a single wide mall image from the first scene of a MallScenesBean, with no text around it.
 * A null or empty scenes list hides the whole content layout. The image is a 3.33:1 banner whose
 * width is not set in code.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.MallScenes;
import callara.client.android.library.bean.MallScenesBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MallOneImageItem extends AdapterItem<MallScenesBean> {
    private SimpleDraweeView icon;
    private LinearLayout contentLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.mall_index_item_view_one_imgs_no_carrying_data;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_ly);
        icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        icon.setAspectRatio(3.33F);
    }

    @Override
    public void onUpdateViews(MallScenesBean model, int position) {
        super.onUpdateViews(model, position);
        List<MallScenes> scenesList = model.scenes;
        if (scenesList != null && !scenesList.isEmpty()) {
            // Made visible again on every bind that has data, because an earlier bind with no
            // scenes may have hidden it.
            contentLayout.setVisibility(View.VISIBLE);
            MallScenes scenes = scenesList.get(0);
            // Only the first scene is used, and its icon path goes through
            // ImageDisplayer.getWebPPicUrl before parsing.
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
        }else{
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickItem(MallScenesBean model, int position) {

    }

    @Override
    public void onLongClickItem(MallScenesBean model, int position) {

    }

}
