/*
 * Shows a card listing the user's pets, or an add-pet view when there are none. When there are
 * more than three pets, an expand/collapse toggle works over the first three. bindData copies the
 * pets into mPetBeans, switches between the pet layout and the add view, and gives the adapter
 * either all pets or a three-pet slice. petInfoChange is the refresh path that keeps an expanded
 * list expanded. Rows show the avatar, the name with a sex icon, the days of company and a camera
 * button; taps on rows, camera buttons and the add view go to the CardOnClickListener.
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

import callara.client.android.library.bean.PetBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetsCard extends BaseCard {

    public static PetsCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new PetsCard(layoutInflater.inflate(R.layout.index_pets_card_layout, parent, false));
    }

    private final CardAdapter mAdapter = new CardAdapter();
    private SimpleListView mSimpleListView;
    private ImageView mCardMoreIcon;
    // more点击控件
    private View mExpandView;
    // 宠物布局
    private View mPetsLayout;
    // 添加宠物
    private View mAddPetsView;
    /**
     * Null until setCardOnClickListener runs. Every handler checks it and drops the tap while it
     * is null.
     */
    private CardOnClickListener mCardOnClickListener;
    // 宠物数据
    private final List<PetBean> mPetBeans = new ArrayList<PetBean>();

    public PetsCard(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        this.mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        this.mSimpleListView.setDividerView(R.layout.simple_layout_divider_line);
        this.mSimpleListView.setAdapter(this.mAdapter);
        this.mCardMoreIcon = (ImageView) findViewById(R.id.card_more_icon);


        this.mPetsLayout = findViewById(R.id.pet_layout);
        this.mAddPetsView = findViewById(R.id.add_pets_view);
        this.mExpandView = findViewById(R.id.expand_view);

        this.mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, View view, int i) {
                if (mCardOnClickListener != null && o != null && o instanceof PetBean) {
                    mCardOnClickListener.onClickItem((PetBean) o);
                }
            }
        });
        this.mAddPetsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardOnClickListener != null) {
                    mCardOnClickListener.onClickAddPetView();
                }
            }
        });
    }

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        this.mCardOnClickListener = cardOnClickListener;
    }

    /**
     * Exposes the adapter directly. Its getPetBeanList returns the live row list, not a copy.
     */
    public CardAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Refreshes the card after pet data changes. A null or empty list only swaps to the add view;
     * mPetBeans and the adapter keep the old pets until the next bindData.
     */
    public void petInfoChange(List<PetBean> list) {
        if (list != null && !list.isEmpty()) {
            // 有宠物的时候
            this.mPetsLayout.setVisibility(View.VISIBLE);
            this.mAddPetsView.setVisibility(View.GONE);

            // 已展开且新数据仍超过三个时直接刷新，否则重新绑定
            if (mAdapter.getPetBeanList().size() > 3 && list.size() > 3) {
                bindData(list);
                mAdapter.setData(mPetBeans);
                mCardMoreIcon.setBackgroundResource(R.drawable.card_more_icon_up);
            } else {
                bindData(list);
            }
        } else {
            // 没宠物的时候
            this.mPetsLayout.setVisibility(View.GONE);
            this.mAddPetsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定数据
     */
    public void bindData(List<PetBean> list) {
        // The list is cleared and refilled rather than replaced, because the expand listener and
        // the adapter's full-list state both read this same list object.
        this.mPetBeans.clear();
        if (list != null) {
            this.mPetBeans.addAll(list);
        }
        if (this.mPetBeans.isEmpty()) {
            // 没宠物的时候
            this.mPetsLayout.setVisibility(View.GONE);
            this.mAddPetsView.setVisibility(View.VISIBLE);
        } else {
            // 有宠物的时候
            this.mPetsLayout.setVisibility(View.VISIBLE);
            this.mAddPetsView.setVisibility(View.GONE);

            // Four or more pets start collapsed to the first three with the toggle shown. Three or
            // fewer show in full and the toggle is hidden.
            if (mPetBeans.size() > 3) {
                // 超过三个时先显示前三个，并显示more布局
                final List<PetBean> petBeanList = new ArrayList<>();
                petBeanList.add(this.mPetBeans.get(0));
                petBeanList.add(this.mPetBeans.get(1));
                petBeanList.add(this.mPetBeans.get(2));
                this.mAdapter.setData(petBeanList);
                this.mCardMoreIcon.setBackgroundResource(R.drawable.card_more_icon);
                this.mExpandView.setVisibility(View.VISIBLE);
                // Replaced on every bind with a listener holding this bind's slice. The adapter's
                // row count gives the state: above three means expanded, so a tap collapses the
                // list; otherwise the tap expands it to mPetBeans and flips the icon up.
                this.mExpandView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        // 展开或者收起
                        if (mAdapter.getPetBeanList().size() > 3) {
                            mAdapter.setData(petBeanList);
                            mCardMoreIcon.setBackgroundResource(R.drawable.card_more_icon);
                        } else {
                            mAdapter.setData(mPetBeans);
                            mCardMoreIcon.setBackgroundResource(R.drawable.card_more_icon_up);
                        }
                    }
                });
            } else {
                // 不超过三个时全部显示
                this.mExpandView.setVisibility(View.GONE);
                this.mAdapter.setData(this.mPetBeans);
            }
        }
    }

    private class ItemViewHolder {
        /** 头像 **/
        public SimpleDraweeView icon;
        /** 名字 **/
        public TextView name;
        /** 陪伴天数 **/
        public TextView time;
        /** 拍照按钮 **/
        public TextView camera;

        public ItemViewHolder(View view) {
            this.icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.time = (TextView) view.findViewById(R.id.time);
            this.camera = (TextView) view.findViewById(R.id.camera);

            // Caps the name and day-count widths at the screen width minus 140 dp. The width is
            // measured once, when the holder is created, so recycled rows keep that width.
            this.name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
            this.time.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }

    private class CardAdapter extends BaseAdapter {
        // 宠物的数据
        private List<PetBean> petBeanList = new ArrayList<PetBean>();

        public List<PetBean> getPetBeanList() {
            // Returns the live list, not a copy. The card reads its size to tell expanded from
            // collapsed.
            return petBeanList;
        }

        public void setData(List<PetBean> list) {
            if (list != null) {
                this.petBeanList.clear();
                this.petBeanList.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return petBeanList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return petBeanList.get(position);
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
                convertView = getLayoutInflater().inflate(R.layout.index_pets_card_list_item, mSimpleListView, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final PetBean bean = getItem(position);
            // 头像
            String avatar = bean.icon;
            if (!TextUtils.isEmpty(avatar)) {
                // Only avatars starting with http are rewritten to the WebP 160 URL; others pass
                // to parseUri as they are.
                if (avatar.indexOf("http") == 0) {
                    avatar = ImageDisplayer.getWebP160PicUrl(avatar);
                }
            }
            holder.icon.setImageURI(UriUtils.parseUri(avatar));
            // 名字
            holder.name.setText(bean.name);
            // 性别
            ViewUtils.setRightDrawable(holder.name, bean.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
            // 陪伴天数
            if (bean.goHomeTime > 0) {
                // Days of company count the day of arrival as day one. The elapsed milliseconds
                // (now minus goHomeTime) are divided by 86,400,000 with integer division, then 1
                // is added. An arrival 36 hours ago gives 129,600,000 / 86,400,000 = 1, plus 1, so
                // 2 days. A goHomeTime of zero or less hides the line.
                long goHome = System.currentTimeMillis();
                long time = (goHome - bean.goHomeTime) / (1000 * 60 * 60 * 24) + 1;
                holder.time.setText(time + "天陪伴");
                holder.time.setVisibility(View.VISIBLE);
            } else {
                holder.time.setText("");
                holder.time.setVisibility(View.GONE);
            }
            // 拍照
            holder.camera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // The captured bean is the row bound in this getView call. The listener is set
                    // again on every bind, so a recycled row's camera button acts on the pet it
                    // now shows.
                    if (mCardOnClickListener != null && bean != null) {
                        mCardOnClickListener.onClickCamera(bean);
                    }
                }
            });

            // All pet rows share the plain background. Unlike the other cards, no top or bottom
            // edge is chosen by position.
            convertView.setBackgroundResource(R.drawable.select_item_drawable);
            return convertView;
        }
    }

    /**
     * Callbacks for the card. None of them is called while no listener is set.
     */
    public interface CardOnClickListener {
        /**
         * 点击列表子项
         */
        void onClickItem(PetBean petBean);

        /**
         * 点击照相机
         */
        void onClickCamera(PetBean bean);

        /**
         * 点击添加宠物
         */
        void onClickAddPetView();
    }

}
