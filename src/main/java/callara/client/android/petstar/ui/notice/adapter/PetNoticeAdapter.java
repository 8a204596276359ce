/*
 * A list adapter for a pet's reminders. bindData copies a given list into the adapter's own list
 * and refreshes it. Each row shows the reminder's icon by type, its name, and its next reminder
 * date written as year, month and day with Chinese date units. Rows are recycled through
 * PetNoticeViewHolder, which sets itself as the tag of the row view so getView can recover it.
 */
package callara.client.android.petstar.ui.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.notice.NoticeUtils;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class PetNoticeAdapter extends BaseAdapter {
    private Context mContext;
    //所有提醒列表
    private List<PetNoticeBean> mNoticeBeanList = new ArrayList<PetNoticeBean>();
    public PetNoticeAdapter(Context context){
        this.mContext = context;
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the old rows are replaced by
     * a copy of the list, so later changes to the caller's list do not show until bindData is
     * called again.
     */
    public void bindData(List<PetNoticeBean> noticeBeanList){
        if(noticeBeanList != null){
            //清除原来的数据
            mNoticeBeanList.clear();
            mNoticeBeanList.addAll(noticeBeanList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mNoticeBeanList != null ? mNoticeBeanList.size() : 0;
    }

    @Override
    public PetNoticeBean getItem(int position) {
        // Returns null for an empty list instead of throwing; when rows are present, an
        // out-of-range position still throws from List.get.
        return mNoticeBeanList != null && mNoticeBeanList.size() > 0 ? mNoticeBeanList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PetNoticeViewHolder viewHolder;
        // The holder's constructor sets itself as the tag, so a recycled view yields it through
        // getTag without a separate setTag here.
        if(convertView == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.pet_notice_item,null);
            viewHolder = new PetNoticeViewHolder(view);
        }else{
            viewHolder = (PetNoticeViewHolder) view.getTag();
        }
        viewHolder.bindData(position);
        return view;
    }

    class PetNoticeViewHolder{
        private ImageView mIcon;
        private TextView mNoticeLabel;
        private TextView mNextNoticeTime;

        PetNoticeViewHolder(View itemView){
            itemView.setTag(this);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mNoticeLabel = (TextView) itemView.findViewById(R.id.notice_label);
            mNextNoticeTime = (TextView) itemView.findViewById(R.id.next_notice_time);
        }

        public void bindData(int position){
            PetNoticeBean noticeBean = getItem(position);
            // A null item leaves the recycled row's previous contents in place.
            if (noticeBean != null) {
                mIcon.setBackgroundResource(NoticeUtils.getNoticeResourceId(noticeBean.type));
                mNoticeLabel.setText(noticeBean.getName());
                // Only the date part is shown: the next-time value is split by TimeUtils into
                // year, month and day, and any time of day is dropped.
                long createTime = noticeBean.getNextTime();
                int year = TimeUtils.getYear(createTime);
                int month = TimeUtils.getMonth(createTime);
                int day = TimeUtils.getDay(createTime);
                mNextNoticeTime.setText(year + "年"  + month + "月" + day + "日");

            }

        }
    }
}
