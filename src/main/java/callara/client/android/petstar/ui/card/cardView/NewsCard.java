/*
 * Shows the first news message of a list as a card: an optional header with a banner image and the
 * first article's title, followed by the remaining articles as rows. bindData uses the header only
 * when the message has an image. The row adapter reads the header's visibility to pick row
 * backgrounds, so bindData sets that visibility before handing the rows over. Taps on the banner,
 * rows and more view all go to one CardOnClickListener, with the header article numbered 0 and
 * rows numbered from 1.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsMessageBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class NewsCard extends BaseCard {

    /**
     * Created once and attached in initView, so each bind only replaces its rows.
     */
    private final MultiItemAdapter mAdapter = new MultiItemAdapter();

    private View mMultiHeadView;
    private TextView mTitleView;
    private SimpleDraweeView mIconView;
    private SimpleListView mSimpleListView;
    private TextView mMoreView;

    private CardOnClickListener mCardOnClickListener;

    public static NewsCard newInstance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new NewsCard(layoutInflater.inflate(R.layout.index_news_card_layout, parent, false));
    }

    private NewsCard(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        mMultiHeadView = findViewById(R.id.multi_head);
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setAdapter(mAdapter);
        mMoreView = (TextView) findViewById(R.id.more);
        mIconView = (SimpleDraweeView) findViewById(R.id.icon);
        // Keeps the banner 2.5 times as wide as it is tall, e.g. 400 px tall at a width of 1000
        // px.
        mIconView.setAspectRatio(2.5f);
        mTitleView = (TextView) findViewById(R.id.title);
        mMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardOnClickListener != null) {
                    mCardOnClickListener.onClickMoreView();
                }
            }
        });
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object obj, View view, int position) {
                // The list view hands the item over as Object; only NewsInfoBean items are
                // forwarded.
                if (mCardOnClickListener != null && obj != null && obj instanceof NewsInfoBean) {
                    // Row positions are shifted by one, so row 0 is reported as 1 and position 0
                    // stays for the header banner. The shift also applies when the header is
                    // hidden.
                    mCardOnClickListener.onClickItem(((NewsInfoBean) obj), position + 1);
                }
            }
        });

    }

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        mCardOnClickListener = cardOnClickListener;
    }


    /**
     * Only the first message is used. A null or empty list, or a first message without articles,
     * leaves the card showing what it had before.
     */
    public void bindData(List<NewsMessageBean> list) {
        if (list != null && !list.isEmpty()) {

            final NewsMessageBean messageBean = list.get(0);
            if (messageBean.newsList != null && messageBean.newsList.size() > 0) {
                // Without an image the header is hidden and every article becomes a row, e.g.
                // three articles give three rows.
                if (TextUtils.isEmpty(messageBean.image)) {
                    mMultiHeadView.setVisibility(View.GONE);

                    List<NewsInfoBean> newsList = new ArrayList<NewsInfoBean>(messageBean.newsList);

                    mAdapter.setData(newsList);

                }else {
                    mMultiHeadView.setVisibility(View.VISIBLE);

                    // Copied so that taking out the header article does not change the message's
                    // own list; with three articles, two become rows.
                    List<NewsInfoBean> newsList = new ArrayList<NewsInfoBean>(messageBean.newsList);

                    // The first news item is shown in the header, the rest go to the list
                    final NewsInfoBean newsInfoBean = newsList.remove(0);
                    mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(messageBean.image)));
                    // Each bind sets a new listener, which captures this bind's header article and
                    // reports it at position 0.
                    mIconView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            if (mCardOnClickListener != null) {
                                mCardOnClickListener.onClickItem(newsInfoBean, 0);
                            }
                        }
                    });
                    // Titles are parsed as HTML before display, the same way as in the rows.
                    mTitleView.setText(Helper.fromHtml(newsInfoBean.title));
                    mAdapter.setData(newsList);

                }
            }

        }
    }



    private class ItemViewHolder {
        public SimpleDraweeView icon;
        public TextView title;

        public ItemViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.layout_icon);
            title = (TextView) view.findViewById(R.id.layout_title);
        }
    }
    private class MultiItemAdapter extends BaseAdapter {

        private List<NewsInfoBean> beanList = new ArrayList<NewsInfoBean>();

        /**
         * A null list is ignored and the old rows stay. Otherwise the contents are replaced and
         * the list view is notified.
         */
        public void setData(List<NewsInfoBean> bList) {
            if (bList !=null) {
                this.beanList.clear();
                this.beanList.addAll(bList);
                notifyDataSetChanged();
            }
        }




        @Override
        public int getCount() {
            return beanList.size();
        }

        @Override
        public NewsInfoBean getItem(int position) {
            return beanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row and its tagged holder when one is given. It then rebinds the icon,
         * title and background, so no stale content remains.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.card_news_list_item_multiterm_layout, mSimpleListView, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            NewsInfoBean newsInfoBean = getItem(position);
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(newsInfoBean.image)));
            holder.title.setText(Helper.fromHtml(newsInfoBean.title));

            // When the header is showing it sits above the rows, so every row gets the plain
            // background. Without it, the first row takes the top variant.
            if (mMultiHeadView.getVisibility() == View.VISIBLE) {
                convertView.setBackgroundResource(R.drawable.select_item_drawable);
            } else {
                int itemBackground = R.drawable.select_item_drawable;
                convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : itemBackground);
            }

            return convertView;
        }
    }




    /**
     * Receives article taps, with the positions described above, and taps on the more view.
     */
    public interface CardOnClickListener {
        public void onClickItem(NewsInfoBean bean, int position);
        public void onClickMoreView();
    }

}
