/*
 * Lists store items in a card, each row showing an icon, a name and a coin count. The constructor
 * attaches the private CardAdapter to a SimpleListView and registers handlers for row taps and the
 * "more" view. bindData hands a list to the adapter, which copies it and redraws. Taps go to the
 * CardOnClickListener, which is read at tap time; when it is null, taps do nothing.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.StoreBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class StoreCard extends BaseCard {
    private SimpleListView mSimpleListView;
    private CardAdapter mAdapter;
    private CardOnClickListener mCardOnClickListener;

    public static StoreCard newIntance(ViewGroup viewRoot) {
        LayoutInflater inflater = LayoutInflater.from(viewRoot.getContext());
        return new StoreCard(inflater.inflate(R.layout.index_store_card_layout, viewRoot, false));
    }

    public StoreCard(View view) {
        super(view);
        initView();
    }

    private void initView() {
        mSimpleListView = findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mAdapter = new CardAdapter();
        mSimpleListView.setAdapter(mAdapter);
        // The list hands over the item as Object; only StoreBean items reach the listener, and
        // anything else is dropped.
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view, int position) {
                if (mCardOnClickListener != null) {
                    if (item != null && item instanceof StoreBean) {
                        mCardOnClickListener.onClickItem((StoreBean) item);
                    }
                }
            }

        });

        setViewOnClickListener(R.id.more, new OnClickListener() {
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
     * Passing null clears the card, because the adapter replaces null with an empty list.
     */
    public void bindData(List<StoreBean> list) {
        mAdapter.setData(list);
    }

    private class CardAdapter extends BaseAdapter {
        private List<StoreBean> helpBeanList;

        /**
         * The list is copied, so later changes to the caller's list do not show until setData is
         * called again. notifyDataSetChanged then makes the list redraw its rows.
         */
        public void setData(List<StoreBean> list){
            if(list==null){
                helpBeanList = new ArrayList<>();
            }else{
                helpBeanList = new ArrayList<>(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // helpBeanList stays null until the first setData, so the count is 0 before any data
            // is bound.
            return helpBeanList == null ? 0 : helpBeanList.size();
        }

        @Override
        public StoreBean getItem(int position) {
            return helpBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;
            // Rows are recycled. A new view is inflated only when none is offered, and its
            // ItemViewHolder is stored as the tag, so reused views skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.index_store_card_list_item, mSimpleListView, false);
                itemViewHolder = new ItemViewHolder(convertView);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            StoreBean item = getItem(position);
            itemViewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(item.icon)));
            itemViewHolder.title.setText(item.name);
            // coinCount is shown as plain text; for example, 120 becomes "120".
            itemViewHolder.content.setText(String.valueOf(item.coinCount));
            // Only the first row gets the top-edge background; every other row, including the
            // last, uses the standard one. Recycled views keep their old background, so it is set
            // on every bind, not only on inflation.
            convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
            return convertView;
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
    }

    public interface CardOnClickListener  {

        void onClickItem(StoreBean item);

        void onClickMoreView();
    }
}
