/*
 * Shows up to three pet hardware entries in a card, with a "more" text whose label follows the
 * hardware service state. The inner CardAdapter renders each HardwareBean into one of two row
 * layouts. Callers create the card with newIntance, register a CardOnClickListener, then push rows
 * through bindData and call refreshHardwareServiceStatus when the service state may have changed.
 * Row taps and taps on the more view both go to that one listener, and are ignored while it is
 * null. The adapter copies the beans into its own list, so later changes to the caller's list do
 * not reach the rows.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.HardwareBean;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.GradientCircleView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class HardWareCard extends BaseCard{
    /**
     * Created once with the card and attached to the list view in initView, so bindData only swaps
     * its contents.
     */
    private final CardAdapter mAdapter = new CardAdapter();


    private TextView mMoreView;
    private SimpleListView mSimpleListView;
    private CardOnClickListener mCardOnClickListener;


    /**
     * Inflates without attaching to parent; the parent supplies only the context and layout
     * params.
     */
    public static HardWareCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new HardWareCard(layoutInflater.inflate(R.layout.index_hardware_card_layout, parent, false));
    }


    private HardWareCard(View itemView) {
        super(itemView);
        initView();
    }

    public CardAdapter getCardAdapter() {
        return mAdapter;
    }

    /**
     * The list view gets its divider and adapter here, before any bindData call fills the adapter.
     */
    private void initView() {
        mMoreView = (TextView) findViewById(R.id.more);
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mSimpleListView.setAdapter(mAdapter);
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view, int position) {
                // The list view hands the item over as Object; only HardwareBean items are
                // forwarded.
                if (mCardOnClickListener != null && item != null && item instanceof HardwareBean) {
                    mCardOnClickListener.onClickItem(((HardwareBean)item));
                }
            }
        });
        // Goes through the base card's helper with the project's OnClickListener, whose
        // onClickNotFast callback is the one overridden here.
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
     * Caps the rows at three: a list of five beans is cut to its first three. A list of three or
     * fewer, or null, goes to the adapter as is, and null empties it.
     */
    public void bindData(List<HardwareBean> list) {
        if (list != null && list.size() > 3) {
            List<HardwareBean> maxList = new ArrayList<HardwareBean>();
            maxList.add(list.get(0));
            maxList.add(list.get(1));
            maxList.add(list.get(2));
            mAdapter.setData(maxList);
        }else {
            mAdapter.setData(list);
        }
    }

    /**
     * Reads the running flag from the HardwareManager singleton at call time and does not update
     * by itself, so it must be called again whenever the service starts or stops. A running
     * service shows a background-running notice, otherwise an entry prompt.
     */
    public void refreshHardwareServiceStatus() {
        if (HardwareManager.getInstance().isRunning()) {
            mMoreView.setText("遛宠模式正在后台运行中");
        }else {
            mMoreView.setText("进入有宠贝贝");
        }
    }

    /**
     * Views shared by both row layouts; the subclasses add the views specific to each layout.
     */
    private class ViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public GradientCircleView circle;

        public ViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            circle = (GradientCircleView) view.findViewById(R.id.circle);
        }
    }

    /**
     * Views of the simple row layout, used for view type 1.
     */
    private class ItemViewHolder extends ViewHolder{
        public TextView content;
        public ItemViewHolder(View view) {
            super(view);
            content = (TextView) view.findViewById(R.id.content);
        }
    }
    /**
     * Views of the detailed row layout, used for view type 2, with status, activity figures and an
     * offline or unbound marker.
     */
    private class ItemViewHolder2 extends ViewHolder{
        public TextView status;
        public TextView sports;
        public TextView sleep;
        public TextView consumption;
        public ImageView offlineView;
        public ItemViewHolder2(View view) {
            super(view);
            status = (TextView) view.findViewById(R.id.status);
            sports = (TextView) view.findViewById(R.id.sports);
            sleep = (TextView) view.findViewById(R.id.sleep);
            consumption = (TextView) view.findViewById(R.id.consumption);
            offlineView = (ImageView) view.findViewById(R.id.offline_view);

            // Caps the title at the screen width minus 200 dp; on a 1080 px wide screen at 3x
            // density that is 1080 - 600 = 480 px.
            title.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 200));
        }
    }


    public class CardAdapter extends BaseAdapter {
        private List<HardwareBean> beanList = new ArrayList<HardwareBean>();

        /**
         * Clears first and then copies, so a null argument leaves the card empty, then notifies
         * the list view to redraw.
         */
        public void setData(List<HardwareBean> beanList) {
            this.beanList.clear();
            if (beanList != null) {
                this.beanList.addAll(beanList);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy of the current hardware list.
         */
        public List<HardwareBean> getData() {
            return new ArrayList<HardwareBean>(beanList);
        }

        @Override
        public int getCount() {
            return beanList == null ? 0 : beanList.size();
        }

        @Override
        public HardwareBean getItem(int position) {
            return beanList.get(position);
        }

        /**
         * A bean with deviceInfo whose onlineStatus is anything but 3 gets the detailed type 2. A
         * missing deviceInfo, or status 3, gets the simple type 1.
         */
        @Override
        public int getItemViewType(int position) {
            HardwareBean bean = getItem(position);
            if (bean.deviceInfo != null && bean.deviceInfo.onlineStatus != 3) {
                return 2;
            }else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must be greater than every type returned by getItemViewType; types 1 and 2 both fall
            // below 3.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new view is inflated for the row's type, and its holder is kept as the tag. A recycled
         * view reuses its tag, which matches the type because the adapter is handed back only
         * views of the same type. The pet icon and name are set only when bean.pet exists.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HardwareBean bean = getItem(position);

            ViewHolder holder = null;
            if (convertView == null) {
                if (getItemViewType(position) == 1) {
                    convertView = getLayoutInflater().inflate(R.layout.index_hardware_card_list_item, mSimpleListView, false);
                    holder = new ItemViewHolder(convertView);
                }else {
                    convertView = getLayoutInflater().inflate(R.layout.index_hardware_card_list_item_2, mSimpleListView, false);
                    holder = new ItemViewHolder2(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (bean.pet != null) {
                holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.pet.icon)));
                holder.title.setText (bean.pet.name);
            }



            // Simple rows show an empty battery circle. Detailed rows get their status, marker,
            // battery level and health figures.
            if (holder instanceof ItemViewHolder) {

                holder.circle.setPercent(0);

            }else if (holder instanceof ItemViewHolder2) {
                // Status 1 hides the marker. Statuses 2 and 3 show a not-connected or unbound text
                // with the matching icon. Any other value leaves the recycled row's previous
                // status and marker as they were.
                if (bean.deviceInfo.onlineStatus == 1) {
                    ((ItemViewHolder2) holder).status.setText("已开启");
                    ((ItemViewHolder2) holder).offlineView.setVisibility(View.GONE);
                }else if (bean.deviceInfo.onlineStatus == 2) {
                    ((ItemViewHolder2) holder).status.setText("未连接");
                    ((ItemViewHolder2) holder).offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
                    ((ItemViewHolder2) holder).offlineView.setVisibility(View.VISIBLE);
                }else if (bean.deviceInfo.onlineStatus == 3) {
                    ((ItemViewHolder2) holder).status.setText("未绑定");
                    ((ItemViewHolder2) holder).offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
                    ((ItemViewHolder2) holder).offlineView.setVisibility(View.VISIBLE);
                }

                if (bean.deviceInfo != null) {
                    holder.circle.setPercent(bean.deviceInfo.electricity);
                }
                // Calories get a kilocalorie suffix, and sport and sleep values are formatted by
                // TimeUtils.
                if (bean.healthInfo != null) {
                    ((ItemViewHolder2) holder).consumption.setText(bean.healthInfo.currCost + "千卡");
                    ((ItemViewHolder2) holder).sports.setText(TimeUtils.getHardwareCardTime(bean.healthInfo.currSports));
                    ((ItemViewHolder2) holder).sleep.setText(TimeUtils.getHardwareCardTime(bean.healthInfo.currSleep));
                }

            }
            // Set on every bind, so a recycled row that changes position gets the right
            // background. Only position 0 takes the top variant.
            convertView.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
            return convertView;
        }
    }

    /**
     * Receives row taps and taps on the more view.
     */
    public interface CardOnClickListener {
        public void onClickItem(HardwareBean bean);
        public void onClickMoreView();
    }
}
