/*
 * Shows news entries in a card as rows with an image, a title and a summary. The adapter is built
 * in the constructor before initView, because initView attaches it to the SimpleListView. bindData
 * then copies a list into that adapter. Row taps go to CardOnClickListener, which here has only
 * onClickItem and no "more" callback; a null listener ignores taps.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class StudyCard extends BaseCard {
    private SimpleListView mSimpleListView;
    /**
     * The field is final and created once, so the same adapter keeps its list across bindData
     * calls.
     */
    private final CardAdapter mAdapter;
    private CardOnClickListener mCardOnClickListener;

    public static StudyCard newIntance(ViewGroup viewRoot) {
        LayoutInflater inflater = LayoutInflater.from(viewRoot.getContext());
        return new StudyCard(inflater.inflate(R.layout.index_study_card_layout, viewRoot, false));
    }

    private StudyCard(final View view) {
        super(view);
        mAdapter  =new CardAdapter();
        initView();
    }

    private void initView() {
        mSimpleListView = findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mSimpleListView.setAdapter(mAdapter);
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view, int position) {
                if (mCardOnClickListener != null) {
                    // Only NewsInfoBean items are forwarded, since the list passes the tapped item
                    // as Object.
                    if (item != null && item instanceof NewsInfoBean) {
                        mCardOnClickListener.onClickItem((NewsInfoBean) item);
                    }
                }
            }

        });

    }

    public void setCardOnClickListener(CardOnClickListener mCardOnClickListener) {
        this.mCardOnClickListener = mCardOnClickListener;
    }

    /**
     * A null list is ignored, and the card keeps showing whatever was bound before.
     */
    public void bindData(List<NewsInfoBean> list) {
        mAdapter.setData(list);
    }

    private class CardAdapter extends BaseAdapter {
        private List<NewsInfoBean> beanList;

        public CardAdapter() {
            beanList = new ArrayList<>();
        }

        /**
         * The contents are copied into the adapter's own list instead of keeping a reference, so
         * the caller may reuse or change its list afterwards.
         */
        public void setData(List<NewsInfoBean> list) {
            if (null != list) {
                beanList.clear();
                beanList.addAll(list);
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return beanList == null ? 0 : beanList.size();
        }

        @Override
        public NewsInfoBean getItem(int position) {
            return beanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view and holder are created only when there is no view to recycle. In both
            // cases the holder is then read back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.index_study_card_list_item, mSimpleListView, false);
                ItemViewHolder itemViewHolder = new ItemViewHolder(convertView);
                convertView.setTag(itemViewHolder);
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) convertView.getTag();
            NewsInfoBean item = getItem(position);
            itemViewHolder.icon.setImageURI(UriUtils.parseUri
                    (ImageDisplayer.getWebP160PicUrl(item.image)));
            // Title and summary go through Helper.fromHtml, so markup in them is rendered rather
            // than shown as raw text.
            itemViewHolder.title.setText(Helper.fromHtml(item.title));
            itemViewHolder.content.setText(Helper.fromHtml(item.summary));
            // The background depends on the row's place. A single row gets the round drawable.
            // Otherwise the first row gets the top one, the last row the bottom one, and rows in
            // between the plain one; with 3 rows that gives top, plain, bottom. It is set on every
            // bind because recycled views keep their old background.
            if (getCount() == 1) {
                convertView.setBackgroundResource(R.drawable.select_item_drawable_round);

            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.select_item_drawable_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(position == (getCount() - 1) ? R.drawable.select_item_drawable_bottom : R.drawable.select_item_drawable);
            } else {
                convertView.setBackgroundResource(R.drawable.select_item_drawable);
            }

            return convertView;
        }
    }

    private class ItemViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public TextView content;

        public ItemViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
        }
    }

    public interface CardOnClickListener {

        void onClickItem(NewsInfoBean item);

    }
}
