/*
 * Shows a news entry with a video thumbnail, title, summary, duration, play count and review
 * count. Share, review and thumbnail taps go to abstract callbacks that a subclass must implement.
 * onBindViews finds the views and gives the three tappable ones a single shared listener. That
 * listener picks the callback by comparing the tapped view with the stored fields and passes the
 * currently bound model and position.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class NewsVideoItem extends AdapterItem<NewsBean> {
    public TextView mTvTitle;
    public View videoLayout;
    public SimpleDraweeView mVideo;
    public TextView mTvSummary;
    public TextView mTvVideoDuration;
    public TextView mTvWatchTimes;
    public TextView mTvShare;
    public TextView mTvReviews;

    @Override
    public int getLayoutResId() {
        return R.layout.item_news_video;
    }

    @Override
    public void onBindViews(View baseItemView) {
        super.onBindViews(baseItemView);
        mTvTitle = (TextView) baseItemView.findViewById(R.id.tv_news_title);
        videoLayout = baseItemView.findViewById(R.id.layout_video);
        mVideo = (SimpleDraweeView) baseItemView.findViewById(R.id.img_video);
        // Height follows width at a 1.8 ratio, so a thumbnail 360 px wide is drawn 200 px tall.
        mVideo.setAspectRatio(1.8f);
        mTvSummary = (TextView) baseItemView.findViewById(R.id.tv_news_intro);
        mTvVideoDuration = (TextView) baseItemView.findViewById(R.id.tv_video_duration);
        mTvWatchTimes = (TextView) baseItemView.findViewById(R.id.tv_video_watch_counts);
        mTvShare = (TextView) baseItemView.findViewById(R.id.tv_share);
        mTvReviews = (TextView) baseItemView.findViewById(R.id.tv_review_num);
        // mOnClickListener is set by a field initializer, so it already exists when this runs,
        // even though it is declared further down.
        mTvShare.setOnClickListener(mOnClickListener);
        mTvReviews.setOnClickListener(mOnClickListener);
        mVideo.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onUpdateViews(NewsBean model, int position) {
        super.onUpdateViews(model, position);
        mTvTitle.setText(model.title);

        mTvReviews.setText("" + model.reviewNum);

        mTvSummary.setText(model.summary);

        mTvReviews.setText("" + model.reviewNum);
        // Without video data, the duration, play count and thumbnail are cleared so a recycled row
        // shows none of an earlier entry's video.
        if(model.video != null) {
            mTvVideoDuration.setText(TimeUtils.getPlayTime(model.video.videoTime));
            mTvWatchTimes.setText("" + model.video.videoPlayTimes);
            mVideo.setImageURI(Uri.parse(ImageDisplayer.getWebPPicUrl(model.video.videoThumb)));
        } else {
            mTvVideoDuration.setText("");
            mTvWatchTimes.setText("");
            mVideo.setImageURI((Uri) null);
        }
    }

    @Override
    public void onClickItem(NewsBean model, int position) {}

    @Override
    public void onLongClickItem(NewsBean model, int position) {}

    /**
     * Dispatch is by view identity, and any view other than these three is ignored.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if (v == mTvShare) {
                onClickShare(model, position);
            } else if (v == mTvReviews) {
                onClickComment(model, position);
            } else if(v == mVideo) {
                onClickVideo(model, position);
            }
        }
    };

    /**
     * Each callback receives the model and position bound at click time.
     */
    public abstract void onClickShare(NewsBean model, int position);

    public abstract void onClickVideo(NewsBean model, int position);

    public abstract void onClickComment(NewsBean model, int position);
}
