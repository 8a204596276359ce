/*
 * Shows a list of expert help questions in a card, with a retry control whose icon can spin and a
 * receive control. Row taps and taps on both controls are forwarded to a single
 * CardOnClickListener. Callers create the card with newIntance, set the listener and call
 * bindData, using startRetry and stopRetry to drive the spinning icon around a reload. The adapter
 * keeps its own copy of the questions and ignores null or empty updates, showing a "no more" toast
 * instead, so the previous questions stay on screen.
 */
package callara.client.android.petstar.ui.card.cardView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.RotationImageView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpCard extends BaseCard {
    private final CardAdapter mAdapter = new CardAdapter();

    private SimpleListView mSimpleListView;

    private View mRetryView;

    private View mReceiveView;
    private RotationImageView mRetryIcon;

    private CardOnClickListener mCardOnClickListener;

    /**
     * Inflates without attaching to parent; the parent supplies only the context and layout
     * params.
     */
    public static HelpCard newIntance(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new HelpCard(layoutInflater.inflate(R.layout.index_help_card_layout, parent, false));
    }

    private HelpCard(View itemView) {
        super(itemView);
        initView();
    }

    /**
     * Finds the list and both controls and wires their taps; each tap is dropped while no listener
     * is set.
     */
    private void initView() {
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line_padding);
        mSimpleListView.setAdapter(mAdapter);
        mSimpleListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object obj, View view, int position) {
                // The list view hands the item over as Object; only ExpertHelpBean items are
                // forwarded.
                if (mCardOnClickListener != null && obj != null && obj instanceof ExpertHelpBean) {
                    mCardOnClickListener.onClickItem(((ExpertHelpBean) obj));
                }
            }
        });

        mRetryView = findViewById(R.id.retry_view);
        mRetryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardOnClickListener != null) {
                    mCardOnClickListener.onClickRetryView();
                }
            }
        });

        mReceiveView = findViewById(R.id.receive_view);
        mReceiveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardOnClickListener != null) {
                    mCardOnClickListener.onClickReceiveView();
                }
            }
        });

        mRetryIcon = (RotationImageView) findViewById(R.id.retry_icon);
    }


    /**
     * Starts the retry icon's rotation by passing 1000 to RotationImageView.start; stopRetry ends
     * it. Both rely on initView having found the icon.
     */
    public void startRetry() {
        mRetryIcon.start(1000);
    }

    public void stopRetry() {
        mRetryIcon.stop();
    }

    public void setCardOnClickListener(CardOnClickListener cardOnClickListener) {
        mCardOnClickListener = cardOnClickListener;
    }

    /**
     * The adapter copies the list, and an empty or null result keeps the old rows.
     */
    public void bindData(List<ExpertHelpBean> list) {
        mAdapter.setData(list);
    }

    private class ItemViewHolder {
        public TextView title;
        public TextView comment;
        public TextView arrow;

        public ItemViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            comment = (TextView) view.findViewById(R.id.comment);
            arrow = (TextView) view.findViewById(R.id.arrow);

            // Limits the title to the screen width minus 140 dp, e.g. 1080 - 420 = 660 px on a
            // 1080 px wide screen at 3x density.
            title.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }
    private class CardAdapter extends BaseAdapter {
        private List<ExpertHelpBean> helpBeanList = new ArrayList<ExpertHelpBean>();

        /**
         * A null or empty list only shows a no-more toast and leaves the current rows and count
         * unchanged. Otherwise the contents are replaced and the list view is notified.
         */
        public void setData(List<ExpertHelpBean> helpBeanList) {
            if (helpBeanList == null || helpBeanList.isEmpty()) {
                ToastUtils.show(getContext(), "没有更多了...");
            }else {
                this.helpBeanList.clear();
                this.helpBeanList.addAll(helpBeanList);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return helpBeanList.size();
        }

        @Override
        public ExpertHelpBean getItem(int position) {
            return helpBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new row and holder on every call rather than using convertView. The review
         * count is concatenated with an empty string so setText receives text; an int argument
         * would be read as a resource id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.index_help_card_list_item, mSimpleListView, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            view.setTag(viewHolder);
            ExpertHelpBean bean = getItem(position);

            viewHolder.title.setText(bean.title);
            viewHolder.comment.setText("" + bean.reviewCount);

            // The first row gets the top-variant background and the others the plain one.
            view.setBackgroundResource(position == 0 ? R.drawable.select_item_drawable_top : R.drawable.select_item_drawable);
            return view;
        }
    }

    /**
     * Callbacks for the retry and receive controls and for row taps.
     */
    public interface CardOnClickListener {
        public void onClickRetryView();
        public void onClickReceiveView();
        public void onClickItem(ExpertHelpBean bean);
    }
}
