/*
 * Binds a NewsBean into a text-and-thumbnail row: the title colored by read state, the time,
 * review count, summary, and the first image at the 160 WebP size. The video marker is hidden on
 * every bind. setBackgroundColorDark lets a caller switch the row to a darker background. It
 * checks each view for null, so calling it before onBindViews changes nothing.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class NewsImageTextItem extends AdapterItem<NewsBean> {
    public TextView mTvTitle;
    public TextView mTvReviews;
    public TextView mTvTime;
    public SimpleDraweeView mNewsPic;
    public View mNewsItemLayout;
    public ImageView imgIconVideo;
    public TextView mTvSummary;
    public View mRootLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.item_news_pic_text;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mTvTitle = (TextView) root.findViewById(R.id.tv_news_title);
        mTvReviews = (TextView) root.findViewById(R.id.tv_review_num);
        mNewsPic = (SimpleDraweeView) root.findViewById(R.id.img_pic);
        mNewsItemLayout = root.findViewById(R.id.news_item_layout);
        imgIconVideo = (ImageView)root.findViewById(R.id.img_ic_video);
        mTvSummary = (TextView)root.findViewById(R.id.tv_news_intro);
        mRootLayout = root.findViewById(R.id.root_layout);
        mTvTime = (TextView) root.findViewById(R.id.tv_time);
    }

    @Override
    public void onUpdateViews(NewsBean model, int position) {
        super.onUpdateViews(model, position);
        mTvTitle.setText(model.title);
        if(model.isRead){
            mTvTitle.setTextColor(Color.parseColor("#999999"));
        }else{
            mTvTitle.setTextColor(Color.parseColor("#000000"));
        }
        // Unlike the gallery row, a createTime of zero or less leaves the time text as it was.
        if (model.createTime > 0) {
            mTvTime.setText(TimeUtils.timeFormat(model.createTime));
        }
        // Appending an empty string keeps setText from taking the int as a resource id.
        mTvReviews.setText(model.reviewNum + "");
        // Only the first image is used. A null or empty list clears the picture so that no earlier
        // one remains.
        if (model.images != null && !model.images.isEmpty()) {
            mNewsPic.setImageURI(
                    Uri.parse(ImageDisplayer.getWebP160PicUrl(model.images.get(0))));
        } else {
            mNewsPic.setImageURI((Uri) null);
        }
        mTvSummary.setText(model.summary);
        // The video marker is always hidden here, whatever the news entry holds.
        imgIconVideo.setVisibility(View.GONE);
    }

    public void setBackgroundColorDark(){
        if(mRootLayout != null){
            // The color string is ARGB: alpha 0x1f over black, a faint dark tint.
            mRootLayout.setBackgroundColor(Color.parseColor("#1f000000"));
        }
        if(mNewsItemLayout != null){
            mNewsItemLayout.setBackgroundResource(R.drawable.select_item_drawable_2);
        }
    }

    @Override
    public void onClickItem(NewsBean model, int position) {

    }

    @Override
    public void onLongClickItem(NewsBean model, int position) {

    }
}
