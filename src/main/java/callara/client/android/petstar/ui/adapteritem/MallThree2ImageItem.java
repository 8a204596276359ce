/*
 * Binds a row of three square mall tiles from a MallScenesBean's scenes, one tile per entry in
 * order. onBindViews finds the icons and two dividers, sets each tile to a third of the screen
 * width and attaches one shared click listener. That listener maps the tapped view id to an index
 * from 0 to 2 for onClickIcon. Unlike the other multi-tile items, this one also resets every tile
 * when scenes is null or empty.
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

public class MallThree2ImageItem extends AdapterItem<MallScenesBean> {
    private SimpleDraweeView[] icons = new SimpleDraweeView[3];
    private View[] dividers = new View[2];

    @Override
    public int getLayoutResId() {
        return R.layout.mall_index_item_view_three_imgs_horizontal;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        icons[0] = (SimpleDraweeView) view.findViewById(R.id.icon1);
        icons[1] = (SimpleDraweeView) view.findViewById(R.id.icon2);
        icons[2] = (SimpleDraweeView) view.findViewById(R.id.icon3);
        dividers[0] = view.findViewById(R.id.divider1);
        dividers[1] = view.findViewById(R.id.divider2);
        // These are integer thirds, with the last tile one pixel narrower. A 1080px screen gives
        // 360, 360 and 359px, and a 1081px screen gives the same.
        icons[0].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/3;
        icons[1].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/3;
        icons[2].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/3-1;
        icons[0].setAspectRatio(1f);
        icons[1].setAspectRatio(1f);
        icons[2].setAspectRatio(1f);
        icons[0].setOnClickListener(mOnClickListener);
        icons[1].setOnClickListener(mOnClickListener);
        icons[2].setOnClickListener(mOnClickListener);
    }

    /**
     * The listener is created with the instance, so it exists before onBindViews attaches it. Any
     * id other than icon1 to icon3 is ignored.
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
     * An empty hook. It is public and non-final, so it can be overridden to handle a tapped tile
     * by its index.
     */
    public void onClickIcon(MallScenesBean model, int index) {

    }

    @Override
    public void onUpdateViews(MallScenesBean model, int position) {
        super.onUpdateViews(model, position);

        List<MallScenes> scenesList = model.scenes;
        // With null or empty scenes every tile shows the placeholder.
        if (scenesList != null && !scenesList.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                if (i < scenesList.size()) {
                    MallScenes scenes = scenesList.get(i);
                    icons[i].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
                } else {
                    // Missing scenes get the square placeholder background and any earlier
                    // image is cleared.
                    icons[i].setImageURI((Uri) null);
                    icons[i].setBackgroundResource(R.drawable.default_mall_square_pic);
                }
                // Both dividers are colored on every pass, however many scenes exist. For example,
                // with one scene the first tile loads, tiles 2 and 3 show placeholders, and both
                // dividers still get model.color.
                if (i < 2) {
                    dividers[i].setBackgroundColor(Helper.parseColor(model.color, 0));
                }
            }
        } else {
            // With no scenes, all three tiles are cleared to the placeholder so nothing from an
            // earlier bind remains. The dividers still take model.color.
            for (int i = 0; i < 3; i++) {
                icons[i].setImageURI((Uri) null);
                icons[i].setBackgroundResource(R.drawable.default_mall_square_pic);
                if (i < 2) {
                    dividers[i].setBackgroundColor(Helper.parseColor(model.color, 0));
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
