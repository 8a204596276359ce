package callara.client.android.petstar.ui.find.tools.tally.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.TallyBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.tools.tally.fragment.TallyDetailFragment;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.UriUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The tally book as a list: a day row (date and day total) before each day's entries. The header
 * is an empty spacer, the footer the load-more view.
 */
public class TallyListAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, TallyBean, Object> {

    private static final int TYPE_DAY = 1;

    private LoadMoreView mLoadMoreView;
    private OnTallyAdapterListener mOnTallyAdapterListener;

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        mLoadMoreView = loadMoreView;
    }

    public void setOnTallyAdapterListener(OnTallyAdapterListener listener) {
        mOnTallyAdapterListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (!isHeaderPosition(position) && !isFooterPosition(position) && getItem(position).isTotal()) {
            return TYPE_DAY;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_DAY) {
            return new DayViewHolder(inflater.inflate(R.layout.tally_list_day_item, parent, false));
        }
        return new TallyViewHolder(inflater.inflate(R.layout.tally_list_item, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(mLoadMoreView) {
        };
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        TallyBean bean = getItem(position);
        if (holder instanceof DayViewHolder) {
            DayViewHolder dayHolder = (DayViewHolder) holder;
            String pattern = bean.isDisplayYear ? "yyyy年M月d日" : "M月d日";
            dayHolder.date.setText(new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(bean.createTime)));
            dayHolder.total.setText(bean.name);
        } else {
            TallyViewHolder tallyHolder = (TallyViewHolder) holder;
            tallyHolder.tallyBean = bean;
            tallyHolder.icon.setImageURI(UriUtils.parseUri(bean.icon));
            tallyHolder.name.setText(bean.name);
            tallyHolder.money.setText("¥" + TallyDetailFragment.getMoneyFormatString(String.valueOf(bean.money)));
            tallyHolder.content.setText(bean.content);
            tallyHolder.content.setVisibility(TextUtils.isEmpty(bean.content) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(bean.url)) {
                tallyHolder.image.setVisibility(View.GONE);
            } else {
                tallyHolder.image.setVisibility(View.VISIBLE);
                tallyHolder.image.setImageURI(UriUtils.parseUri(bean.url));
            }
        }
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public interface OnTallyAdapterListener {
        void onClickDelete(TallyBean tallyBean);
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView total;

        DayViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            total = (TextView) itemView.findViewById(R.id.total);
        }
    }

    private class TallyViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView icon;
        TextView name;
        TextView money;
        TextView content;
        SimpleDraweeView image;
        TallyBean tallyBean;

        TallyViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            money = (TextView) itemView.findViewById(R.id.money);
            content = (TextView) itemView.findViewById(R.id.content);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            // A long press offers to delete the entry.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnTallyAdapterListener != null) {
                        mOnTallyAdapterListener.onClickDelete(tallyBean);
                    }
                    return true;
                }
            });
        }
    }
}
