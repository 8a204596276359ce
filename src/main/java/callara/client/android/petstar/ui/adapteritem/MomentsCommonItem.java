package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.http.bean.MomentsRecomdBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Row of one recommendation section: its name, a "more" link and the pictures of up to four of
 * its shares (a video share by its cover). Subclasses decide what the link and a picture open.
 */
public abstract class MomentsCommonItem extends AdapterItem<MomentsRecomdBean> {

    private static final int[] ICON_IDS = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4};

    private final SimpleDraweeView[] mIcons = new SimpleDraweeView[ICON_IDS.length];
    private TextView mTitleView;

    @Override
    public int getLayoutResId() {
        return R.layout.item_moments_recommend;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mTitleView = (TextView) root.findViewById(R.id.title);
        root.findViewById(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickMore(model);
            }
        });
        for (int i = 0; i < ICON_IDS.length; i++) {
            final int iconPosition = i;
            mIcons[i] = (SimpleDraweeView) root.findViewById(ICON_IDS[i]);
            mIcons[i].setAspectRatio(1.0f);
            mIcons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    onClickIcon(model, iconPosition);
                }
            });
        }
    }

    @Override
    public void onUpdateViews(MomentsRecomdBean model, int position) {
        super.onUpdateViews(model, position);
        mTitleView.setText(model.tagName);
        List<String> urls = getIconUrls(model);
        for (int i = 0; i < mIcons.length; i++) {
            if (i < urls.size()) {
                mIcons[i].setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP320PicUrl(urls.get(i))));
                mIcons[i].setVisibility(View.VISIBLE);
            } else {
                mIcons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    protected List<String> getIconUrls(MomentsRecomdBean model) {
        List<String> urls = new ArrayList<>();
        if (model.shares != null) {
            for (ShareBean share : model.shares) {
                urls.add(share.type == ShareBean.TYPE_VIDEO ? share.attachment : share.url);
            }
        }
        return urls;
    }

    @Override
    public void onClickItem(MomentsRecomdBean model, int position) {
    }

    @Override
    public void onLongClickItem(MomentsRecomdBean model, int position) {
    }

    public abstract void onClickMore(MomentsRecomdBean model);

    public abstract void onClickIcon(MomentsRecomdBean model, int position);
}
