/*
 * Binds a row of two square mall tiles from a MallScenesBean's scenes, one per entry in order, and
 * entries after the second are ignored. onBindViews sizes each tile to half the screen width and
 * attaches a shared click listener that maps icon1 and icon2 to indexes 0 and 1 for onClickIcon.
 * When scenes is null or empty, onUpdateViews changes nothing, so the tiles keep what an earlier
 * bind set.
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
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class MallTwoImageItem extends AdapterItem<MallScenesBean> {
    private SimpleDraweeView[] icons = new SimpleDraweeView[2];
    private View divide;

    @Override
    public int getLayoutResId() {
        return R.layout.mall_index_item_view_two_imgs;
    }

    @Override
    public void onBindViews(View view) {
        super.onBindViews(view);
        icons[0] = (SimpleDraweeView) view.findViewById(R.id.icon1);
        icons[1] = (SimpleDraweeView) view.findViewById(R.id.icon2);
        divide = view.findViewById(R.id.divider1);
        // The tiles are halves, with the second one pixel narrower: a 1080px screen gives 540 and
        // 539px. Aspect ratio 1 then makes each tile as high as it is wide.
        icons[0].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/2;
        icons[1].getLayoutParams().width = ScreenUtils.getScreenWidth(BaseApplication.app)/2-1;
        icons[0].setAspectRatio(1f);
        icons[1].setAspectRatio(1f);
        icons[0].setOnClickListener(mOnClickListener);
        icons[1].setOnClickListener(mOnClickListener);
    }

    /**
     * The listener exists from construction, before onBindViews attaches it. Ids other than icon1
     * and icon2 are ignored.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if(v.getId() == R.id.icon1){
                onClickIcon(model, 0);
            }else if(v.getId() == R.id.icon2){
                onClickIcon(model, 1);
            }
        }
    };

    /**
     * An empty hook, public and overridable, that receives the model and the tile index 0 or 1.
     */
    public void onClickIcon(MallScenesBean model, int index) {

    }

    @Override
    public void onUpdateViews(MallScenesBean model, int position) {
        super.onUpdateViews(model, position);

        List<MallScenes> scenesList = model.scenes;
        if (scenesList != null && !scenesList.isEmpty()) {
            for (int i = 0; i < 2; i++) {
                // With a single scene, only the first tile loads and the second gets the
                // placeholder.
                if (i < scenesList.size()) {
                    MallScenes scenes = scenesList.get(i);
                    icons[i].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(scenes.icon)));
                } else {
                    // A missing second scene gets the square placeholder background. An earlier
                    // image is cleared.
                    icons[i].setImageURI((Uri) null);
                    icons[i].setBackgroundResource(R.drawable.default_mall_square_pic);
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
