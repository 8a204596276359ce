/*
 * Binds a single wide mall banner from the first entry of a MallScenesBean's scenes, with an
 * optional type badge, a title colored from the scene and a time description. When scenes is null
 * or empty, the whole content layout is hidden instead. Entries after the first are never read.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.MallScenes;
import callara.client.android.library.bean.MallScenesBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MallOne2ImageItem extends AdapterItem<MallScenesBean> {
    private SimpleDraweeView icon;
    private SimpleDraweeView typeIcon;
    private TextView title;
    private TextView timeDes;
    private LinearLayout contentLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.mall_index_item_view_one_imgs_carrying_data;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_ly);
        icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        typeIcon = (SimpleDraweeView) view.findViewById(R.id.typeIcon);
        title = (TextView) view.findViewById(R.id.title);
        timeDes = (TextView) view.findViewById(R.id.timeDes);
        // A ratio of 3.33 makes the height about 30% of the width, so a 1080px-wide banner is
        // about 324px high.
        icon.setAspectRatio(3.33F);
    }

    @Override
    public void onUpdateViews(MallScenesBean model, int position) {
        super.onUpdateViews(model, position);
        List<MallScenes> scenesList = model.scenes;
        if (scenesList != null && !scenesList.isEmpty()) {
            // Set back to VISIBLE because an earlier bind with no scenes may have hidden it.
            contentLayout.setVisibility(View.VISIBLE);
            MallScenes scenes = scenesList.get(0);
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
            // The badge is shown only for a non-empty typeIcon, which is parsed as a URI directly
            // rather than through ImageDisplayer. GONE removes the badge's space from the layout.
            if(!TextUtils.isEmpty(scenes.typeIcon)){
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageURI(UriUtils.parseUri(scenes.typeIcon));
            }else{
                typeIcon.setVisibility(View.GONE);
            }
            title.setText(scenes.typeTitle);
            // typeColor is converted with Helper.parseColor, with 0 as the second argument.
            title.setTextColor(Helper.parseColor(scenes.typeColor,0));
            timeDes.setText(scenes.typeTimeDes);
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
