/*
 * Shows knowledge entries in a card as rows with an icon, a name and a summary, plus a "more"
 * view. The adapter is created in the constructor before initView attaches it to the
 * SimpleListView. bindData copies a list into it. Taps on rows and on the more view go to the
 * CardOnClickListener; it is read at tap time, and nothing happens when it is null.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.KnowledgeBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ToolsCard extends BaseCard {
    private SimpleListView mSimpleListView;
    /**
     * The field is final and created before initView runs, because initView hands it to the list;
     * the same instance then keeps its rows across bindData calls.
     */
    private final CardAdapter mAdapter;
    private TextView mMoreView;
    private CardOnClickListener mCardOnClickListener;

    public static ToolsCard newIntance(ViewGroup viewRoot) {
        LayoutInflater inflater = LayoutInflater.from(viewRoot.getContext());
        return new ToolsCard(inflater.inflate(R.layout.index_tools_card_layout, viewRoot, false));
    }

    private ToolsCard(final View view) {
        super(view);
        mAdapter = new CardAdapter();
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
                    // The list passes the tapped item as Object; only KnowledgeBean items are
                    // forwarded.
                    if (item != null && item instanceof KnowledgeBean) {
                        mCardOnClickListener.onClickItem((KnowledgeBean) item);
                    }
                }
            }

        });

        mMoreView = findViewById(R.id.more);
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
     * A null list is ignored, so the previous rows stay on screen.
     */
    public void bindData(List<KnowledgeBean> list) {
        mAdapter.setData(list);
    }

    private class CardAdapter extends BaseAdapter {
        private List<KnowledgeBean> beanList;

        public CardAdapter() {
            beanList = new ArrayList<>();
        }

        /**
         * Clears and refills the adapter's own list instead of keeping the caller's, then notifies
         * the list so it redraws.
         */
        public void setData(List<KnowledgeBean> list) {
            if (list != null) {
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
        public KnowledgeBean getItem(int position) {
            return beanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows use the same item layout as StudyCard, which supplies the icon, title and
                // content views that the holder looks up.
                convertView = getLayoutInflater().inflate(R.layout.index_study_card_list_item, mSimpleListView, false);
                ItemViewHolder itemViewHolder = new ItemViewHolder(convertView);
                convertView.setTag(itemViewHolder);
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) convertView.getTag();
            KnowledgeBean item = getItem(position);
            itemViewHolder.icon.setImageURI(UriUtils.parseUri
                    (ImageDisplayer.getWebP160PicUrl(item.icon)));
            // name and summary pass through Helper.fromHtml, so markup in them is rendered rather
            // than shown as raw text.
            itemViewHolder.title.setText(Helper.fromHtml(item.name));
            itemViewHolder.content.setText(Helper.fromHtml(item.summary));
            // Only the first row gets the top background; all later rows, including the last, use
            // the plain one. It is set on every bind because recycled views keep their previous
            // background.
            convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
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

        void onClickItem(KnowledgeBean item);

        void onClickMoreView();
    }
}
