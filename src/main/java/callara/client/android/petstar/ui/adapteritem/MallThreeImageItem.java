/*
 * Binds a mall row of three tiles from a MallScenesBean's scenes: a square first tile whose width
 * comes from the layout, and two 2:1 tiles that are each half the screen wide. A single click
 * listener maps icon1 to icon3 to indexes 0 to 2 for onClickIcon. onUpdateViews loads one scene
 * per tile in order and leaves every view untouched when scenes is null or empty.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.net.Uri;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.MallScenes;
import callara.client.android.library.bean.MallScenesBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MallThreeImageItem extends AdapterItem<MallScenesBean> {
    private SimpleDraweeView[] icons = new SimpleDraweeView[3];
    private View[] dividers = new View[2];

    @Override
    public int getLayoutResId() {
        return R.layout.mall_index_item_view_three_imgs_left_one;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        icons[0] = (SimpleDraweeView) view.findViewById(R.id.icon1);
        icons[1] = (SimpleDraweeView) view.findViewById(R.id.icon2);
        icons[2] = (SimpleDraweeView) view.findViewById(R.id.icon3);
        dividers[0] = view.findViewById(R.id.divider1);
        dividers[1] = view.findViewById(R.id.divider2);
        // Only the two smaller tiles get a width here. On a 1080px screen they are 540 and 539px
        // wide, so with ratio 2 they are 540 by 270 and 539 by about 270px.
        icons[1].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/2;
        icons[2].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/2-1;
        icons[0].setAspectRatio(1f);
        icons[1].setAspectRatio(2f);
        icons[2].setAspectRatio(2f);
        icons[0].setOnClickListener(mOnClickListener);
        icons[1].setOnClickListener(mOnClickListener);
        icons[2].setOnClickListener(mOnClickListener);
    }

    /**
     * The listener exists from construction, before onBindViews attaches it. Unknown view ids are
     * ignored.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if(v.getId() == R.id.icon1){
                onClickIcon(model, 0);
            }else if(v.getId() == R.id.icon2){
                onClickIcon(model, 1);
            }else if(v.getId() == R.id.icon3){
                onClickIcon(model, 2);
            }
        }
    };

    /**
     * An empty hook, public and overridable, that receives the model and the index of the tapped
     * tile.
     */
    public void onClickIcon(MallScenesBean model, int index) {

    }

    @Override
    public void onUpdateViews(MallScenesBean model, int position) {
        super.onUpdateViews(model, position);

        List<MallScenes> scenesList = model.scenes;
        if (scenesList != null && !scenesList.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                // Scenes after the third are ignored. With fewer than three scenes, the missing
                // tiles fall to the placeholder branch.
                if (i < scenesList.size()) {
                    MallScenes scenes = scenesList.get(i);
                    if(i==0){
                        icons[i].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
                    }else{
                        icons[i].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
                    }
                    // Divider i is colored only when scene i exists. With one scene, only the
                    // first divider changes and the second keeps its earlier color.
                    if (i < 2) {
                        dividers[i].setBackgroundColor(Helper.parseColor(model.color, 0));
                    }
                } else {
                    // Missing scenes get the rectangular placeholder background. An earlier image
                    // is cleared.
                    icons[i].setImageURI((Uri) null);
                    icons[i].setBackgroundResource(R.drawable.default_mall_rectangle_pic_middle);
                }
            }
        }
    }

    @Override
    public void onClickItem(MallScenesBean model, int position) {

    }

    @Override
    public void onLongClickItem(MallScenesBean model, int position) {

    }

}
