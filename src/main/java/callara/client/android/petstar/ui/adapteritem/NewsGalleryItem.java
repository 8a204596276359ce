/*
 * Binds a NewsBean into a row with a title, review count, time and up to three square thumbnails.
 * The three image views are held in a fixed array filled during onBindViews. On each bind they are
 * cleared, then the bean's first images are loaded into them at the 320 WebP size.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class NewsGalleryItem extends AdapterItem<NewsBean> {
    public TextView mTvTitle;
    public TextView mTvReviews;
    public TextView mTvTime;
    /**
     * Three fixed slots, indexed by each image's position in the bean's list.
     */
    public SimpleDraweeView[] mNewsPics = new SimpleDraweeView[3];

    @Override
    public int getLayoutResId() {
        return R.layout.item_news_pic_gallery;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mTvTitle = (TextView) root.findViewById(R.id.tv_news_title);
        mTvReviews = (TextView) root.findViewById(R.id.tv_review_num);
        mTvTime = (TextView) root.findViewById(R.id.tv_time);
        mNewsPics[0] = (SimpleDraweeView) root.findViewById(R.id.img_pic);
        // Each thumbnail is made square once, when the views are bound.
        mNewsPics[0].setAspectRatio(1.0f);
        mNewsPics[1] = (SimpleDraweeView) root.findViewById(R.id.img_pic2);
        mNewsPics[1].setAspectRatio(1.0f);
        mNewsPics[2] = (SimpleDraweeView) root.findViewById(R.id.img_pic3);
        mNewsPics[2].setAspectRatio(1.0f);
    }

    @Override
    public void onUpdateViews(NewsBean model, int position) {
        super.onUpdateViews(model, position);
        mTvTitle.setText(model.title);
        // Read entries get a grey title and unread ones a black title. Both branches set a color
        // so that reused rows reset.
        if(model.isRead){
            mTvTitle.setTextColor(Color.parseColor("#999999"));
        }else{
            mTvTitle.setTextColor(Color.parseColor("#000000"));
        }
        // A createTime of zero or less clears the time text.
        if (model.createTime > 0) {
            mTvTime.setText(TimeUtils.timeFormat(model.createTime));
        } else {
            mTvTime.setText("");
        }
        // Concatenating with an empty string stops setText(int) from treating the count as a
        // resource id.
        mTvReviews.setText(model.reviewNum + "");
        // Every slot is cleared first, so a row reused from an entry with more images does not
        // keep stale pictures.
        for (SimpleDraweeView pic : mNewsPics) {
            pic.setImageURI((Uri) null);
        }
        if (model.images != null && !model.images.isEmpty()) {
            // At most three images are bound. Five images fill slots 0–2, while two fill slots 0–1
            // and leave slot 2 empty.
            for (int i = 0; i < model.images.size() && i <= 2; i++) {
                mNewsPics[i].setImageURI(Uri.parse(ImageDisplayer.getWebP320PicUrl(model.images.get(i))));
            }
        }
    }

    @Override
    public void onClickItem(NewsBean model, int position) {

    }

    @Override
    public void onLongClickItem(NewsBean model, int position) {

    }
}
