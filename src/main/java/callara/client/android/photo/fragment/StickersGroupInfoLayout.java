/*
 * A sliding panel that shows one sticker group's header and its stickers in a four-column grid,
 * and reports a chosen sticker or a close request to a listener. setUp expands the panel, fills
 * the header from the passed summary bean, installs a new adapter and requests the group's full
 * info. Each response callback first checks that its adapter is still the current one, so results
 * from an earlier setUp are dropped. The shared mStickers list backs the adapter, which reads it
 * directly. Choosing a sticker collapses the panel before notifying the listener. release evicts
 * each sticker's images from Fresco's memory cache and empties the list on the UI thread.
 */
package callara.client.android.photo.fragment;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.StickerBean;
import callara.client.android.library.bean.StickerGroupBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.StickerGroupInfoBean;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

//贴纸组信息
public class StickersGroupInfoLayout extends SlidingUpPanelLayout {

    private LayoutInflater mLayoutInflater;
    private RecyclerView mGridView;
    private StickersRecyclerAdapter mStickersRecyclerAdapter;
    /**
     * Shared by the adapter and the request callbacks; the adapter keeps no copy, so each change
     * is followed by notifyDataSetChanged.
     */
    private final List<StickerBean> mStickers = new ArrayList<>();
    /**
     * Set to null in onDetachedFromWindow, so a layout that is detached and attached again needs
     * setStickersFragmentListener called anew.
     */
    private StickerGroupInfoFragmentListener mStickerGroupInfoFragmentListener;
    private long mStickerGroupId;
    private StickerGroupBean mStickerGroupBean;
    /**
     * Latest response from getStickerGroupInfo; it may be null when a callback delivers none.
     */
    private StickerGroupInfoBean mStickerGroupInfoBean;
    private ImageView mClose;
    private TextView mStickerGroupContent;
    private SimpleDraweeView mStickerGroupIcon;
    private TextView mStickerGroupName;

    public StickersGroupInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Kept for the adapter, which inflates each sticker cell with it.
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only once inflation finishes, so all lookups happen here rather than
        // in the constructor; setUp and refreshInfo depend on them.
        mGridView = (RecyclerView) findViewById(R.id.sticker_group_item_gridView);
        // Four columns, so for example 10 stickers fill rows of 4, 4 and 2.
        mGridView.setLayoutManager(new GridLayoutManager(this.getContext(), 4));

        mStickerGroupIcon = (SimpleDraweeView) findViewById(R.id.sticker_group_icon);
        mStickerGroupName = (TextView) findViewById(R.id.sticker_group_name);
        mStickerGroupContent = (TextView) findViewById(R.id.sticker_group_content);
        mClose = (ImageView) findViewById(R.id.sticker_group_close);

        mClose.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mStickerGroupInfoFragmentListener != null) {
                    mStickerGroupInfoFragmentListener.onCloseStickersPannel();
                }
            }
        });
    }

    /**
     * Must be called after onFinishInflate, since it uses mGridView and the header views found
     * there.
     */
    public void setUp(long stickerGroupId, StickerGroupBean bean) {
        this.mStickerGroupId = stickerGroupId;
        this.mStickerGroupBean = bean;

        // Cleared before the new adapter is attached, so the previous group's stickers are not
        // shown while the request runs.
        mStickers.clear();

        setPanelState(PanelState.EXPANDED);
        // The summary bean fills the header at once; refreshInfo(StickerGroupInfoBean) overwrites
        // it when the detailed info arrives.
        refreshInfo(this.mStickerGroupBean);
        // Creating a new adapter on each call makes it act as a request token: requestAdapter
        // captures this one, and each callback compares it with the current field.
        mStickersRecyclerAdapter = new StickersRecyclerAdapter();
        mGridView.setAdapter(mStickersRecyclerAdapter);
        final StickersRecyclerAdapter requestAdapter = mStickersRecyclerAdapter;

        Account account = AccountManager.getInstance().getLoginAccount();
        BusinessControllers.getInstance().getStickerGroupInfo(account, this.mStickerGroupId, new Listener<StickerGroupInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, StickerGroupInfoBean stickerGroupInfoBean, Object... otherResults) {
                // If setUp was called again, say for group B while group A's request is pending,
                // the field now holds B's adapter, so A's result is dropped instead of being added
                // to B's list.
                if (requestAdapter != mStickersRecyclerAdapter) {
                    return;
                }
                mStickerGroupInfoBean = stickerGroupInfoBean;

                // A null bean, or a null or empty sticker list, adds nothing; refreshInfo also
                // skips a null bean, which leaves the summary header in place.
                if (mStickerGroupInfoBean != null && mStickerGroupInfoBean.stickers != null && !mStickerGroupInfoBean.stickers.isEmpty()) {
                    mStickers.addAll(mStickerGroupInfoBean.stickers);
                }

                mStickersRecyclerAdapter.notifyDataSetChanged();
                refreshInfo(mStickerGroupInfoBean);
            }

            @Override
            public void onNext(Controller controller, StickerGroupInfoBean stickerGroupInfoBean, Object... otherResults) {
                if (requestAdapter != mStickersRecyclerAdapter) {
                    return;
                }
                mStickerGroupInfoBean = stickerGroupInfoBean;

                // Clearing first makes onNext replace the list, whereas onCacheComplete only
                // appends to it.
                mStickers.clear();

                if (mStickerGroupInfoBean != null && mStickerGroupInfoBean.stickers != null && !mStickerGroupInfoBean.stickers.isEmpty()) {
                    mStickers.addAll(mStickerGroupInfoBean.stickers);
                }

                mStickersRecyclerAdapter.notifyDataSetChanged();
                refreshInfo(mStickerGroupInfoBean);
            }
        });
    }

    /**
     * Two overloads with the same body, one for the summary bean and one for the detailed info
     * bean, which are separate types; a null argument leaves the header unchanged.
     */
    private void refreshInfo(StickerGroupBean stickerGroupBean) {
        if (stickerGroupBean != null) {
            mStickerGroupIcon.setImageURI(UriUtils.parseUri(stickerGroupBean.icon));
            mStickerGroupName.setText(stickerGroupBean.name);
            mStickerGroupContent.setText(stickerGroupBean.content);
        }
    }

    private void refreshInfo(StickerGroupInfoBean stickerGroupInfoBean) {
        if (stickerGroupInfoBean != null) {
            mStickerGroupIcon.setImageURI(UriUtils.parseUri(stickerGroupInfoBean.icon));
            mStickerGroupName.setText(stickerGroupInfoBean.name);
            mStickerGroupContent.setText(stickerGroupInfoBean.content);
        }
    }

    public void release() {
        // Posting runs the eviction and the clear on the UI thread, the same thread the adapter
        // reads mStickers from.
        post(new Runnable() {
            @Override
            public void run() {
                // Both the icon path and the full image path of each sticker are evicted, each
                // wrapped as a file-scheme URI.
                for (StickerBean sticker : mStickers) {
                    Fresco.getImagePipeline().evictFromMemoryCache(new Uri.Builder().scheme("file").path(sticker.icon).build());
                    Fresco.getImagePipeline().evictFromMemoryCache(new Uri.Builder().scheme("file").path(sticker.image).build());
                }

                // Clears the backing list and tells the adapter, if one is attached.
                mStickers.clear();
                if (mStickersRecyclerAdapter != null) {
                    mStickersRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // With the listener gone, later close or sticker clicks only change the panel state, since
        // each use checks for null.
        mStickerGroupInfoFragmentListener = null;
    }

    public void setStickersFragmentListener(StickerGroupInfoFragmentListener l) {
        this.mStickerGroupInfoFragmentListener = l;
    }

    public interface StickerGroupInfoFragmentListener {

        void onChoiceSticker(StickerBean sticker);

        void onCloseStickersPannel();
    }

    /**
     * Reads mStickers directly; getItem and getItemId index the same list, so a position always
     * refers to the current contents.
     */
    private class StickersRecyclerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

        public StickerBean getItem(int position) {
            return mStickers.get(position);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(mLayoutInflater.inflate(R.layout.sticker_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            StickerBean stickerBean = getItem(position);
            holder.bindData(stickerBean);
        }

        @Override
        public long getItemId(int position) {
            return mStickers.get(position).id;
        }

        @Override
        public int getItemCount() {
            return mStickers == null ? 0 : mStickers.size();
        }
    }

    private class StickerViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView icon;

        public StickerViewHolder(View view) {
            super(view);
            this.icon = (SimpleDraweeView) view.findViewById(com.jiongbull.jlog.R.id.icon);

            icon.setAspectRatio(1f);
        }

        /**
         * The click listener is replaced on every bind, so a recycled cell reports the sticker it
         * now shows rather than the one bound to it before.
         */
        public void bindData(final StickerBean stickerBean) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击表情即收起
                    setPanelState(PanelState.COLLAPSED);
                    //选择表情时
                    if (mStickerGroupInfoFragmentListener != null) {
                        mStickerGroupInfoFragmentListener.onChoiceSticker(stickerBean);
                    }
                }
            });

            // The grid shows each sticker's icon path; the image path is used in this file only
            // when release evicts it.
            icon.setImageURI(UriUtils.parseUri(stickerBean.icon));
        }
    }
}
