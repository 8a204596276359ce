/*
 * Renders an AppBean as a row with icon, name, summary and a button whose label depends on
 * isInstall. The button's click is wired once in onBindViews and forwarded to the abstract
 * onClickOpen, while onUpdateViews only refreshes text and image.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.AppBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class AppItem extends AdapterItem<AppBean> {

    public SimpleDraweeView icon;
    public TextView name;
    public TextView introduce;
    public TextView downloadBtn;

    public AppItem() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_app_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);

        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.name);
        introduce = (TextView) root.findViewById(R.id.introduce);
        downloadBtn = (TextView) root.findViewById(R.id.download_btn);
        downloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // model is read when the tap happens, so the button acts on the bean most recently
                // bound to this item rather than one captured at bind time.
                onClickOpen(model);
            }
        });
    }

    @Override
    public void onUpdateViews(AppBean model, int position) {
        super.onUpdateViews(model, position);

        // The icon always goes through getWebP160PicUrl, with no check that it starts with http.
        icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(model.icon)));
        name.setText(model.name);
        introduce.setText(model.summary);

        // Both branches set the label, so a rebound item never keeps the label of the app it
        // showed before.
        if (model.isInstall) {
            downloadBtn.setText("已安装");
        } else {
            downloadBtn.setText("下载");
        }
    }

    public abstract void onClickOpen(AppBean model);

    @Override
    public void onClickItem(AppBean model, int position) {

    }

    @Override
    public void onLongClickItem(AppBean model, int position) {

    }

}
