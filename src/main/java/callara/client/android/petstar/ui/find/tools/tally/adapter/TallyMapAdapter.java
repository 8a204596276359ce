package callara.client.android.petstar.ui.find.tools.tally.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import callara.client.android.library.bean.TallyReportBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.tools.tally.fragment.TallyDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One month's spending by category: a header with the month (tap to pick another) and its total,
 * then a row per category with its share of the total as a bar.
 */
public class TallyMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEAD = 0;
    private static final int TYPE_ITEM = 1;

    private final List<TallyReportBean> mData = new ArrayList<>();
    private View mHeadView;
    private TextView mDateView;
    private TextView mTotalView;
    private OnDateSelectListener mOnDateSelectListener;

    public void setHeadViewHolder(View headView) {
        mHeadView = headView;
        mDateView = (TextView) headView.findViewById(R.id.date);
        mTotalView = (TextView) headView.findViewById(R.id.total);
        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDateSelectListener != null) {
                    mOnDateSelectListener.onDateSelect();
                }
            }
        });
        notifyDataSetChanged();
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        mOnDateSelectListener = listener;
    }

    public void setDateText(int year, int month) {
        mDateView.setText(year + "年" + month + "月");
    }

    public void setTotalText(long money) {
        mTotalView.setText("¥" + TallyDetailFragment.getMoneyFormatString(String.valueOf(money)));
    }

    public void setData(List<TallyReportBean> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mHeadView != null && position == 0 ? TYPE_HEAD : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size() + (mHeadView != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) {
            return new RecyclerView.ViewHolder(mHeadView) {
            };
        }
        return new ReportViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tally_map_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReportViewHolder) {
            ReportViewHolder reportHolder = (ReportViewHolder) holder;
            TallyReportBean bean = mData.get(position - (mHeadView != null ? 1 : 0));
            reportHolder.name.setText(bean.name);
            reportHolder.money.setText("¥" + TallyDetailFragment.getMoneyFormatString(String.valueOf(bean.money)));
            reportHolder.percentText.setText(Math.round(bean.percent * 100) + "%");
            reportHolder.percent.setProgress(Math.round(bean.percent * 100));
        }
    }

    public interface OnDateSelectListener {
        void onDateSelect();
    }

    private static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView money;
        TextView percentText;
        ProgressBar percent;

        ReportViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            money = (TextView) itemView.findViewById(R.id.money);
            percentText = (TextView) itemView.findViewById(R.id.percent_text);
            percent = (ProgressBar) itemView.findViewById(R.id.percent);
        }
    }
}
