/*
 * Shows a card listing pet notices. When there are more than three, a toggle expands the card to
 * the whole list or collapses it back to the first three. bindData copies the input into
 * mPetNoticeBeanList and hands the adapter either that list or a three-item slice. The toggle
 * decides which to show next by asking the adapter how many rows it currently holds. Each row
 * shows an avatar (preferring the logged-in account's matching pet), the notice name, and either
 * an add prompt or the next due time.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetNoticeCard extends BaseCard {

    public static PetNoticeCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new PetNoticeCard(layoutInflater.inflate(R.layout.index_conservation_card_layout, parent, false));
    }

    // 适配器
    private final CardAdapter mAdapter = new CardAdapter();
    // ListView
    private SimpleListView mSimpleListView;
    // 展开按钮
    private View mExpandView;
    // more图标
    private ImageView mMoreIcon;
    // 列表点击事件
    private CardOnClickListener mCardOnClickListener;

    public PetNoticeCard(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        this.mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        this.mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        this.mSimpleListView.setAdapter(this.mAdapter);
        this.mExpandView = findViewById(R.id.expand_view);
        this.mMoreIcon = (ImageView) findViewById(R.id.card_more_icon);

        this.mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, View view, int i) {
                if (mCardOnClickListener != null && o != null && o instanceof PetNoticeBean) {
                    mCardOnClickListener.onClickItem((PetNoticeBean) o);
                }
            }
        });
    }

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        this.mCardOnClickListener = cardOnClickListener;
    }

    /**
     * Gives callers the adapter itself, so setData calls from outside replace the rows without
     * touching mPetNoticeBeanList.
     */
    public CardAdapter getCardAdapter() {
        return mAdapter;
    }

    // 数据
    private final List<PetNoticeBean> mPetNoticeBeanList = new ArrayList<>();

    /**
     * 设置数据及展开和收起逻辑
     */
    public void bindData(final List<PetNoticeBean> list) {
        // Copying rather than keeping the caller's list means later changes to that list do not
        // reach the card until bindData runs again. A null list is treated as empty.
        mPetNoticeBeanList.clear();
        if (list != null) {
            mPetNoticeBeanList.addAll(list);
        }

        // With three or fewer notices, all rows show and the toggle is hidden. Four or more start
        // collapsed to the first three.
        if (mPetNoticeBeanList.size() > 3) {
            final List<PetNoticeBean> petNoticeList = new ArrayList<>();
            petNoticeList.add(mPetNoticeBeanList.get(0));
            petNoticeList.add(mPetNoticeBeanList.get(1));
            petNoticeList.add(mPetNoticeBeanList.get(2));
            mAdapter.setData(petNoticeList);
            mMoreIcon.setBackgroundResource(R.drawable.card_more_icon);
            mExpandView.setVisibility(View.VISIBLE);
            // A fresh listener is set on each bind, capturing this bind's three-item slice. The
            // adapter's row count gives the state: with five notices, a first tap sees 3 rows and
            // expands to 5 with the up icon, and a second tap sees 5 and collapses back to 3.
            mExpandView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mAdapter.getData().size() > 3) {
                        mAdapter.setData(petNoticeList);
                        mMoreIcon.setBackgroundResource(R.drawable.card_more_icon);
                    } else {
                        mAdapter.setData(mPetNoticeBeanList);
                        mMoreIcon.setBackgroundResource(R.drawable.card_more_icon_up);
                    }
                }
            });

        } else {
            // getView reads this visibility to decide whether the last row takes the bottom-edge
            // background.
            mExpandView.setVisibility(View.GONE);
            mAdapter.setData(mPetNoticeBeanList);
        }
    }

    public class CardAdapter extends BaseAdapter {
        // 数据
        private List<PetNoticeBean> beanList = new ArrayList<>();

        public void setData(List<PetNoticeBean> list) {
            if (list != null) {
                beanList.clear();
                beanList.addAll(list);
                notifyDataSetChanged();
            }
        }

        public List<PetNoticeBean> getData() {
            // Returns a copy, so callers cannot change the rows except through setData.
            return new ArrayList<>(beanList);
        }

        @Override
        public int getCount() {
            return beanList.size();
        }

        @Override
        public PetNoticeBean getItem(int position) {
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
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.index_conservation_card_list_item, mSimpleListView, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final PetNoticeBean bean = getItem(position);
            if (bean != null) {
                // 头像
                final PetBean pet = AccountManager.getInstance().getLoginAccount().getPet(bean.petId);
                String avatar = pet == null ? bean.icon : pet.icon;
                if (!TextUtils.isEmpty(avatar)) {
                    // Only strings starting with http are rewritten to the WebP 160 URL. Other
                    // non-empty strings, and empty ones, go to parseUri unchanged.
                    if (avatar.indexOf("http") == 0) {
                        avatar = ImageDisplayer.getWebP160PicUrl(avatar);
                    }
                }
                holder.icon.setImageURI(UriUtils.parseUri(avatar));
                // 名字
                holder.title.setText(bean.getName());
                // 下次时间
                if (bean.getNextTime() <= 0) {
                    // A next time of zero or less means none is set, so the row shows the add
                    // prompt instead of a formatted time.
                    holder.time.setText("添加");
                } else {
                    String time = TimeUtils.timeFormat5(bean.getNextTime());
                    holder.time.setText("下次时间是" + time);
                }
            }

            // The background depends on the row's place. A lone row is rounded and the first row
            // gets the top edge. The last row gets the bottom edge only while the toggle is hidden
            // (three or fewer notices); with the toggle visible, the last row stays plain.
            if (this.getCount() == 1) {
                convertView.setBackgroundResource(R.drawable.select_item_drawable_round);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.select_item_drawable_top);
            } else {
                if (mExpandView.getVisibility() == View.GONE && position == this.getCount() - 1) {
                    convertView.setBackgroundResource(position == this.getCount() - 1 ? R.drawable.select_item_drawable_bottom
                            : R.drawable.select_item_drawable);
                } else {
                    convertView.setBackgroundResource(R.drawable.select_item_drawable);
                }
            }

            return convertView;
        }
    }

    private class ItemViewHolder {
        /** 头像 **/
        public SimpleDraweeView icon;
        /** 标题 **/
        public TextView title;
        /** 时间 **/
        public TextView time;

        public ItemViewHolder(View view) {
            this.icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title);
            this.time = (TextView) view.findViewById(R.id.time);
        }
    }

    public interface CardOnClickListener {

        void onClickItem(PetNoticeBean bean);

    }

}
