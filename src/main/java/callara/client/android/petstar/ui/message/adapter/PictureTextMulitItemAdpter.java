/*
 * Binds a list of PictureTextInfoBean entries to list rows, each showing an optional icon and an
 * HTML-formatted title. getCount and getItem treat a null list as empty. getView reuses recycled
 * rows through a view holder kept in the row's tag, so findViewById runs only when a row is first
 * inflated.
 */
package callara.client.android.petstar.ui.message.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PictureTextInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PictureTextMulitItemAdpter extends BaseAdapter {
    private List<PictureTextInfoBean> mPictureTextInfoBean;
    private LayoutInflater mLayoutInflater;

    public PictureTextMulitItemAdpter(List<PictureTextInfoBean> pictureTextInfoBean, LayoutInflater layoutInflater) {
        this.mPictureTextInfoBean = pictureTextInfoBean;
        this.mLayoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list view asks for no positions and getView never
        // meets the null item that getItem would return.
        return mPictureTextInfoBean == null ? 0 : mPictureTextInfoBean.size();
    }

    @Override
    public PictureTextInfoBean getItem(int position) {
        return mPictureTextInfoBean == null ? null : mPictureTextInfoBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder = null;
        if(convertView == null){
            // The row is inflated with no parent, so the list does not supply layout params for
            // the root of the row layout.
            convertView = mLayoutInflater.inflate(R.layout.chat_picture_text_list_item_multiterm_layout,null);
            itemViewHolder = new ItemViewHolder(convertView);
            convertView.setTag(itemViewHolder);
        }else{
            itemViewHolder = (ItemViewHolder)convertView.getTag();
        }
        PictureTextInfoBean pictureTextInfoBean = getItem(position);
        // TextUtils.isEmpty covers both a null and an empty icon string, and the icon is hidden in
        // either case. It is set back to VISIBLE otherwise because a recycled row may still be
        // GONE from an earlier item.
        if(TextUtils.isEmpty(pictureTextInfoBean.icon)){
            itemViewHolder.icon.setVisibility(View.GONE);
        }else {
            itemViewHolder.icon.setVisibility(View.VISIBLE);
            itemViewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(pictureTextInfoBean.icon)));
        }
        // The title goes through Helper.fromHtml, so markup in it is rendered rather than shown as
        // literal text.
        itemViewHolder.title.setText(Helper.fromHtml(pictureTextInfoBean.title));
        return convertView;
    }

    private class ItemViewHolder{
        public SimpleDraweeView icon;
        public TextView title;
        public ItemViewHolder(View view){
            this.icon = (SimpleDraweeView)view.findViewById(R.id.layout_icon);
            this.title = (TextView)view.findViewById(R.id.layout_title);
        }
    }
}
