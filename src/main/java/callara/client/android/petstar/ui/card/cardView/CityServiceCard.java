/*
 * Shows local service entries (BusinessBean) as a RecyclerView card: a SimpleListView of rows plus
 * a separate "more" view. newIntance inflates the card layout, and the private constructor wires
 * the list's adapter, divider and click handlers once. bindData hands a list to the inner
 * CardAdapter, which copies it and refreshes the rows. Row taps and "more" taps are forwarded to
 * CardOnClickListener; it is read at click time, so it can be set after construction or left null.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.BusinessBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 本地服务卡片
 */

public class CityServiceCard extends BaseCard {

    /**
     * May stay null; every click path checks it before calling.
     */
    private CardOnClickListener mCardOnClickListener;
    private SimpleListView mSimpleListView;

    /**
     * Created once with the card and kept for its lifetime; bindData only replaces its contents.
     */
    private final CardAdapter mAdapter = new CardAdapter();

    public static CityServiceCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the holder's view itself.
        return new CityServiceCard(layoutInflater.inflate(R.layout.index_cityservice_card_layout, parent, false));
    }

    private CityServiceCard(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mSimpleListView.setAdapter(mAdapter);
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, View view, int position) {
                // The instanceof test also rejects null, so only BusinessBean rows reach the
                // listener.
                if (mCardOnClickListener != null && object != null && object instanceof BusinessBean) {
                    mCardOnClickListener.onClickItem((BusinessBean) object);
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

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        mCardOnClickListener = cardOnClickListener;
    }

    /**
     * Passing null keeps the rows already shown.
     */
    public void bindData(List<BusinessBean> list) {
        mAdapter.setData(list);
    }

    private class CardAdapter extends BaseAdapter {

        private List<BusinessBean> beanList = new ArrayList<>();

        /**
         * Copies the caller's items into beanList, so later add or remove calls on the caller's
         * list do not change the rows until the next setData.
         */
        public void setData(List<BusinessBean> data) {
            if (data != null) {
                beanList.clear();
                beanList.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return beanList.size();
        }

        @Override
        public BusinessBean getItem(int position) {
            return beanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // The first call inflates a row and stores its holder in the tag; later calls reuse
            // that holder and skip the lookups.
            if (convertView == null) {
                // The list is passed as parent only so the row gets matching layout params;
                // attachToRoot is false.
                convertView = getLayoutInflater().inflate(R.layout.index_cityservice_card_list_item, mSimpleListView, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            BusinessBean item = getItem(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(item.icon)));
            holder.title.setText(item.name);
            holder.content.setText(item.categoryDesc);

            //设置背景
            convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
            return convertView;
        }
    }

    /**
     * Caches the icon, title and content views of one row.
     */
    private class ItemViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public TextView content;

        public ItemViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
        }
    }

    /**
     * Implemented by the screen that hosts the card: one method for a tapped entry, one for the
     * "more" view.
     */
    public interface CardOnClickListener {
        void onClickItem(BusinessBean businessBean);

        void onClickMoreView();
    }
}
