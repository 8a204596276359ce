/*
 * Shows a card with a list of party entries and a "more" control, and forwards taps to a
 * caller-supplied CardOnClickListener. newIntance inflates the card layout, and the constructor
 * wires up the list, its adapter and the click handlers. bindData then fills the adapter. Later,
 * onReceiveSubscribeEvent flips one entry's subscribe flag in place and redraws the list. The
 * click handlers do nothing until setCardOnClickListener has been called.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PartyBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PartyCard extends BaseCard {

    /**
     * Inflates the layout without attaching it to parent (the false argument), so the returned
     * card's view is not yet added to parent.
     */
    public static PartyCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new PartyCard(layoutInflater.inflate(R.layout.index_party_card_layout, parent, false));
    }

    private final CardAdapter mAdapter = new CardAdapter();
    private SimpleListView mSimpleListView;
    /**
     * Holds the very list last passed to bindData, not a copy, so onReceiveSubscribeEvent edits
     * the caller's beans. It becomes null if bindData is given null.
     */
    private List<PartyBean> mDatas = new ArrayList<>();

    private PartyCard(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mSimpleListView.setAdapter(mAdapter);
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, View view, int i) {
                if (mCardOnClickListener != null && o != null && o instanceof PartyBean) {
                    mCardOnClickListener.onClickItem((PartyBean) o);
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

    private CardOnClickListener mCardOnClickListener;

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        mCardOnClickListener = cardOnClickListener;
    }

    /**
     * The adapter copies the list's elements, while mDatas keeps the list itself. Both hold the
     * same bean objects, which is why the in-place edit in onReceiveSubscribeEvent shows up in the
     * rows. A null list leaves the adapter's old rows on screen.
     */
    public void bindData(List<PartyBean> list) {
        mDatas = list;
        mAdapter.setData(list);
    }

    /**
     * Sets isSubscribe to 1 or 0 on the first bean whose id matches the event's, then stops; an
     * event (true, id 7) gives the bean with id 7 the value 1. The redraw runs even when no id
     * matched. Nothing happens for an empty or null list or a null event.
     */
    public void onReceiveSubscribeEvent(boolean isSubscribeEvent, PartyBean eventBean) {
        if (mDatas != null && !mDatas.isEmpty() && eventBean != null) {
            for (PartyBean bean : mDatas) {
                if (bean.id == eventBean.id) {
                    bean.isSubscribe = isSubscribeEvent ? 1 : 0;
                    break;
                }
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class CardAdapter extends BaseAdapter {
        /**
         * A private copy of the rows. setData ignores null, so the last non-null data stays.
         */
        private List<PartyBean> helpBeanList = new ArrayList<>();

        public void setData(List<PartyBean> data) {
            if (data != null) {
                helpBeanList.clear();
                helpBeanList.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return helpBeanList.size();
        }

        @Override
        public PartyBean getItem(int position) {
            return helpBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.index_party_card_list_item, mSimpleListView, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final PartyBean bean = getItem(position);
            // 图片
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.icon)));
            // title
            holder.title.setText(bean.title);
            // content
            if (!StringUtils.isEmpty(bean.body)) {
                // Body wins over content, and either one is rendered as HTML. The empty-text
                // fallback clears any text left over from a recycled row.
                holder.content.setText(Html.fromHtml(bean.body));
            } else if (!StringUtils.isEmpty(bean.content)) {
                holder.content.setText(Html.fromHtml(bean.content));
            } else {
                holder.content.setText("");
            }

            // Only the first row gets the top-edge background; every other row, including the
            // last, uses the plain one.
            convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
            return convertView;
        }
    }

    private class ItemViewHolder {
        /** 图片 **/
        public SimpleDraweeView icon;
        /** 标题 **/
        public TextView title;
        /** 内容 **/
        public TextView content;

        public ItemViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
        }
    }

    public interface CardOnClickListener {

        void onClickItem(PartyBean bean);

        void onClickMoreView();

    }

}
