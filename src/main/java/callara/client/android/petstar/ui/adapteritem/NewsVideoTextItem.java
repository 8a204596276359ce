/*
 * Binds a news entry as a picture-and-text row showing the title, summary, review count, an
 * optional time and the first image as a thumbnail. The video marker is always made visible.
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

public class NewsVideoTextItem extends AdapterItem<NewsBean> {

    public TextView mTvTitle;
    public TextView mTvTime;
    public TextView mTvReviews;
    public SimpleDraweeView mNewsPic;
    public ImageView imgIconVideo;
    public TextView mTvSummary;

    @Override
    public int getLayoutResId() {
        return R.layout.item_news_pic_text;
    }

    @Override
    public void onBindViews(View baseItemView) {
        super.onBindViews(baseItemView);
        mTvTitle = (TextView) baseItemView.findViewById(R.id.tv_news_title);
        mTvReviews = (TextView) baseItemView.findViewById(R.id.tv_review_num);
        mNewsPic = (SimpleDraweeView) baseItemView.findViewById(R.id.img_pic);
        imgIconVideo = (ImageView) baseItemView.findViewById(R.id.img_ic_video);
        mTvSummary = (TextView) baseItemView.findViewById(R.id.tv_news_intro);
        mTvTime = (TextView) baseItemView.findViewById(R.id.tv_time);
    }

    @Override
    public void onUpdateViews(NewsBean model, int position) {
        super.onUpdateViews(model, position);
        mTvTitle.setText(model.title);
        // Read entries get a grey #999999 title and unread ones black; both branches set the
        // colour so a recycled row is reset either way.
        if(model.isRead){
            mTvTitle.setTextColor(Color.parseColor("#999999"));
        }else{
            mTvTitle.setTextColor(Color.parseColor("#000000"));
        }
        // The time is written only when createTime is positive, else cleared.
        if(model.createTime > 0) {
            mTvTime.setText(TimeUtils.timeFormat(model.createTime));
        } else {
            mTvTime.setText("");
        }
        mTvReviews.setText("" + model.reviewNum);

        // Only the first image is used, at the 160 WebP size, so for images [a, b] the thumbnail
        // comes from a alone. A null or empty list leaves the thumbnail as it was.
        if(model.images != null) {
            if(!model.images.isEmpty()) {
                mNewsPic.setImageURI(Uri.parse(ImageDisplayer.getWebP160PicUrl(model.images.get(0))));
            }
        }

        mTvSummary.setText(model.summary);
        imgIconVideo.setVisibility(View.VISIBLE);
    }

    /**
     * Empty overrides, so this item adds no behaviour for row taps or long presses.
     */
    @Override
    public void onClickItem(NewsBean model, int position) {}

    @Override
    public void onLongClickItem(NewsBean model, int position) {}
}
