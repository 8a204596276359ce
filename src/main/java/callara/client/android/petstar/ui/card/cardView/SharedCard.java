/*
 * Shows up to three shared items as square thumbnails in a card inflated from
 * index_shared_card_layout, plus a "more" view. newIntance inflates the layout, and the
 * constructor looks up every slot view once. bindData then fills the slots from a list. Taps on a
 * slot or on the more view are forwarded to the CardOnClickListener given to
 * setCardOnClickListener. That field is read at tap time, so it can be set before or after
 * bindData, and a null listener just swallows taps.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class SharedCard extends BaseCard {

    /**
     * The slot views come in parallel groups: the fields numbered 1, 2 and 3 in each group belong
     * to the first, second and third list entry.
     */
    private SimpleDraweeView icon1, icon2, icon3;
    private ImageView video_flag1, video_flag2, video_flag3;
    private RelativeLayout rl_layout1, rl_layout2, rl_layout3;
    private TextView mMoreView;
    private CardOnClickListener mCardOnClickListener;

    /**
     * Passing false as attachToRoot lets viewRoot supply layout parameters without adding the
     * view, so the caller decides where the card goes.
     */
    public static SharedCard newIntance(ViewGroup viewRoot) {
        LayoutInflater inflater = LayoutInflater.from(viewRoot.getContext());
        return new SharedCard(inflater.inflate(R.layout.index_shared_card_layout, viewRoot, false));
    }

    private SharedCard(final View view) {
        super(view);
        initView();
    }

    private void initView() {
        icon1 = findViewById(R.id.icon1);
        icon2 = findViewById(R.id.icon2);
        icon3 = findViewById(R.id.icon3);
        mMoreView = findViewById(R.id.more);
        video_flag1 = findViewById(R.id.video_flag1);
        video_flag2 = findViewById(R.id.video_flag2);
        video_flag3 = findViewById(R.id.video_flag3);
        rl_layout1 = findViewById(R.id.rl_layout1);
        rl_layout2 = findViewById(R.id.rl_layout2);
        rl_layout3 = findViewById(R.id.rl_layout3);

        mMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardOnClickListener != null) {
                    mCardOnClickListener.onClickMoreView();
                }
            }

        });
    }

    public void setCardOnClickListener(CardOnClickListener mCardOnClickListener) {
        this.mCardOnClickListener = mCardOnClickListener;
    }

    /**
     * All three slots are hidden first, so rebinding with a shorter list, or with null, leaves no
     * earlier items showing. INVISIBLE rather than GONE keeps their space. Entries past the third
     * are ignored: a list of 5 fills slots 1 to 3, and a list of 2 leaves slot 3 invisible.
     */
    public void bindData(final List<ShareBean> list) {
        String url;
        rl_layout1.setVisibility(View.INVISIBLE);
        rl_layout2.setVisibility(View.INVISIBLE);
        rl_layout3.setVisibility(View.INVISIBLE);
        if (list != null) {
            if (list.size() > 0) {
                rl_layout1.setVisibility(View.VISIBLE);
                // The handler calls list.get(0) when tapped, not now. The list is not copied, so
                // the tap sees the caller's list as it is at that moment.
                rl_layout1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (mCardOnClickListener != null) {
                            mCardOnClickListener.onClickItem(list.get(0));
                        }
                    }
                });
                url = setVideoFlag(video_flag1, list.get(0));
                setIcon(icon1, url);
            }
            if (list.size() > 1) {
                rl_layout2.setVisibility(View.VISIBLE);
                rl_layout2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (mCardOnClickListener != null) {
                            mCardOnClickListener.onClickItem(list.get(1));
                        }
                    }
                });
                url = setVideoFlag(video_flag2, list.get(1));
                setIcon(icon2, url);
            }
            if (list.size() > 2) {
                rl_layout3.setVisibility(View.VISIBLE);
                rl_layout3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if (mCardOnClickListener != null) {
                            mCardOnClickListener.onClickItem(list.get(2));
                        }
                    }
                });
                url = setVideoFlag(video_flag3, list.get(2));
                setIcon(icon3, url);
            }
        }

    }

    /**
     * An aspect ratio of 1 makes the thumbnail square, with its height following its width.
     */
    private void setIcon(SimpleDraweeView draweeView, String url) {
        draweeView.setAspectRatio(1);
        draweeView.setImageURI(UriUtils.parseUri(url));
    }

    /**
     * Shows the play badge only for video items and picks the image source to match: videos use
     * attachment as the thumbnail, other items use url. Either value goes through getWebP320PicUrl
     * before it is returned.
     */
    private String setVideoFlag(View view, ShareBean data) {
        String url;
        if (data.type== ShareBean.TYPE_VIDEO) {
            view.setVisibility(View.VISIBLE);
            url = ImageDisplayer.getWebP320PicUrl(data.attachment);
        } else {
            view.setVisibility(View.GONE);

            url = ImageDisplayer.getWebP320PicUrl(data.url);

        }

        return url;
    }


    /**
     * Receives taps from the card; onClickItem gets the ShareBean of the tapped slot.
     */
    public interface CardOnClickListener {

        void onClickItem(ShareBean item);

        void onClickMoreView();
    }
}
