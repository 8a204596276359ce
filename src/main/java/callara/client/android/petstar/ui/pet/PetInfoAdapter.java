package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.notice.PetNoticeListActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.drawable.SelectDrawable;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltozoomview.RecyclerViewHeaderAdapter;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Rows of PetSpaceActivity under the zoom header: a tab row, then the records (list), the shares
 * (grid of four columns) or the pet's info, or one loading/empty row for the current tab.
 */
public class PetInfoAdapter extends RecyclerViewHeaderAdapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TAB = 2;
    private static final int TYPE_RECORD = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_INFO = 5;
    private static final int TYPE_EMPTY = 6;

    public interface OnPetAdapterListener {
        void onClickShare();

        void onClickInfo();

        void onClickDelete(PetRecordBean petRecordBean);

        void onClickLoadShare();

        void OnClickLoadRecord();

        void onClickLoadInfo();

        void onClickPetFood();
    }

    private final Activity mActivity;
    private final LayoutInflater mLayoutInflater;
    private OnPetAdapterListener mListener;
    private boolean isMe;
    private int mTab = PetSpaceActivity.TAB_RECORD;
    private List<ShareBean> mShareBeans = new ArrayList<>();
    private List<PetRecordBean> mRecordBeans = new ArrayList<>();
    private GetPetDetailBean mPetDetail;
    private final Map<Integer, Integer> mLoadStates = new HashMap<>();

    public PetInfoAdapter(Activity activity) {
        super(activity);
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    public void setPetAdapterListener(OnPetAdapterListener listener) {
        mListener = listener;
    }

    public void setIsMe(boolean isMe) {
        this.isMe = isMe;
    }

    public void switchToShareList() {
        mTab = PetSpaceActivity.TAB_RECORD;
        notifyDataSetChanged();
    }

    public void switchToShareGrid() {
        mTab = PetSpaceActivity.TAB_SHARES;
        notifyDataSetChanged();
    }

    public void switchToInfo() {
        mTab = PetSpaceActivity.TAB_INFO;
        notifyDataSetChanged();
    }

    private void setLoadState(int tab, int state) {
        mLoadStates.put(tab, state);
        if (mTab == tab) {
            notifyDataSetChanged();
        }
    }

    public void notifyLoadingStateChangeOnRecord(int state) {
        setLoadState(PetSpaceActivity.TAB_RECORD, state);
    }

    public void notifyLoadingStateChangeOnShare(int state) {
        setLoadState(PetSpaceActivity.TAB_SHARES, state);
    }

    public void notifyLoadingStateChangeOnInfo(int state) {
        setLoadState(PetSpaceActivity.TAB_INFO, state);
    }

    public List<ShareBean> getShareBeans() {
        return mShareBeans;
    }

    public List<PetRecordBean> getUserRecords() {
        return mRecordBeans;
    }

    public boolean isPetShareEmpty() {
        return mShareBeans.isEmpty();
    }

    public boolean isPetRecordEmpty() {
        return mRecordBeans.isEmpty();
    }

    public void setData(List<ShareBean> shares) {
        mShareBeans = shares == null ? new ArrayList<ShareBean>() : new ArrayList<>(shares);
        notifyDataSetChanged();
    }

    public void addData(List<ShareBean> shares) {
        if (shares != null) {
            mShareBeans.addAll(shares);
        }
        notifyDataSetChanged();
    }

    /**
     * A newly published share goes first.
     */
    public void addData(ShareBean share) {
        mShareBeans.add(0, share);
        notifyDataSetChanged();
    }

    public void deleteData(ShareBean share) {
        Iterator<ShareBean> iterator = mShareBeans.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == share.id) {
                iterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void setRecordBeans(List<PetRecordBean> records) {
        mRecordBeans = records == null ? new ArrayList<PetRecordBean>() : new ArrayList<>(records);
        notifyDataSetChanged();
    }

    public void addRecordBeans(List<PetRecordBean> records) {
        if (records != null) {
            mRecordBeans.addAll(records);
        }
        notifyDataSetChanged();
    }

    public void addRecord(PetRecordBean record) {
        mRecordBeans.add(0, record);
        notifyDataSetChanged();
    }

    /**
     * Records match by id and type (PetRecordBean.equals).
     */
    public void deleteRecord(PetRecordBean record) {
        mRecordBeans.remove(record);
        notifyDataSetChanged();
    }

    public void setPetDetail(GetPetDetailBean petDetail) {
        mPetDetail = petDetail;
    }

    /**
     * Modes 1 and 3 switch the notice of that type on with its next time (adding it when the pet
     * has none of that type), mode 2 switches it off.
     */
    public void setPetNoticeChange(PetNoticeChangeEvent event) {
        if (mPetDetail == null) {
            return;
        }
        if (mPetDetail.notices == null) {
            mPetDetail.notices = new ArrayList<>();
        }
        PetNoticeBean notice = null;
        for (PetNoticeBean bean : mPetDetail.notices) {
            if (bean.type == event.noticeType) {
                notice = bean;
                break;
            }
        }
        if (notice == null && event.mode != 2) {
            notice = new PetNoticeBean();
            notice.type = event.noticeType;
            notice.petId = event.petId;
            mPetDetail.notices.add(notice);
        }
        if (notice != null) {
            notice.isOpen = event.mode != 2;
            notice.nextTime = event.nextTime;
        }
        notifyDataSetChanged();
    }

    public void deletePetNotice() {
        if (mPetDetail != null) {
            mPetDetail.notices = null;
        }
        notifyDataSetChanged();
    }

    private int bodyCount() {
        if (mTab == PetSpaceActivity.TAB_RECORD) {
            return mRecordBeans.size();
        } else if (mTab == PetSpaceActivity.TAB_SHARES) {
            return mShareBeans.size();
        }
        return mPetDetail != null && mPetDetail.pet != null ? 1 : 0;
    }

    @Override
    public int getCount() {
        // the tab row plus at least one body row (a loading/empty row when there is no data)
        return Math.max(1, bodyCount()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return super.getItemViewType(position);
        }
        if (position == 1) {
            return TYPE_TAB;
        }
        if (bodyCount() == 0) {
            return TYPE_EMPTY;
        }
        if (mTab == PetSpaceActivity.TAB_RECORD) {
            return TYPE_RECORD;
        } else if (mTab == PetSpaceActivity.TAB_SHARES) {
            return TYPE_SHARE;
        }
        return TYPE_INFO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TAB) {
            return new TabHolder(mLayoutInflater.inflate(R.layout.pet_space_stiky_item, parent, false));
        } else if (viewType == TYPE_RECORD) {
            return new RecordHolder(mLayoutInflater.inflate(R.layout.pet_record_list_item, parent, false));
        } else if (viewType == TYPE_SHARE) {
            return new ShareHolder(mLayoutInflater.inflate(R.layout.other_share_grid_item, parent, false));
        } else if (viewType == TYPE_INFO) {
            return new InfoHolder(mLayoutInflater.inflate(R.layout.pet_info_item, parent, false));
        }
        return new LoadingHolder(new LoadingView(getContext()));
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, int position) {
        // position 0 is the tab row, so body item i sits at position i + 1
        if (holder instanceof TabHolder) {
            ((TabHolder) holder).bind();
        } else if (holder instanceof RecordHolder) {
            ((RecordHolder) holder).bind(mRecordBeans.get(position - 1));
        } else if (holder instanceof ShareHolder) {
            ((ShareHolder) holder).bind(position - 1);
        } else if (holder instanceof InfoHolder) {
            ((InfoHolder) holder).bind();
        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).bind();
        }
    }

    private static void setFullSpan(View itemView, int height) {
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setFullSpan(true);
        itemView.setLayoutParams(params);
    }

    private class TabHolder extends RecyclerView.ViewHolder {
        private final View tabShare;
        private final View tabInfo;

        TabHolder(View itemView) {
            super(itemView);
            setFullSpan(itemView, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabShare = itemView.findViewById(R.id.tab_shares_layout);
            tabInfo = itemView.findViewById(R.id.tab_info_layout);
            tabShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mListener != null) {
                        mListener.onClickShare();
                    }
                }
            });
            tabInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mListener != null) {
                        mListener.onClickInfo();
                    }
                }
            });
        }

        void bind() {
            SelectDrawable.selectView(tabShare, mTab != PetSpaceActivity.TAB_INFO);
            SelectDrawable.selectView(tabInfo, mTab == PetSpaceActivity.TAB_INFO);
        }
    }

    private class RecordHolder extends RecyclerView.ViewHolder {
        private final TextView time;
        private final TextView content;
        private final View imageLayout;
        private final SimpleDraweeView image;
        private final View play;

        RecordHolder(View itemView) {
            super(itemView);
            setFullSpan(itemView, ViewGroup.LayoutParams.WRAP_CONTENT);
            time = (TextView) itemView.findViewById(R.id.time);
            content = (TextView) itemView.findViewById(R.id.content);
            imageLayout = itemView.findViewById(R.id.image_layout);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            play = itemView.findViewById(R.id.play);
        }

        void bind(final PetRecordBean record) {
            time.setText(TimeUtils.timeFormat(record.createTime));
            content.setText(record.content);
            content.setVisibility(TextUtils.isEmpty(record.content) ? View.GONE : View.VISIBLE);
            // type 2 is an image share, 3 a video share, others carry at most an icon
            String pic = !TextUtils.isEmpty(record.icon) ? record.icon : (record.type == 2 ? record.url : null);
            if (TextUtils.isEmpty(pic) && record.type != 3) {
                imageLayout.setVisibility(View.GONE);
            } else {
                imageLayout.setVisibility(View.VISIBLE);
                image.setImageURI(TextUtils.isEmpty(pic) ? null : UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(pic)));
            }
            play.setVisibility(record.type == 3 ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (record.type == 2 || record.type == 3) {
                        ShareDetailActivity.launch(mActivity, record.recordId);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.onClickDelete(record);
                    }
                    return true;
                }
            });
        }
    }

    private class ShareHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView icon;
        private final ImageView play;

        ShareHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon1);
            play = (ImageView) itemView.findViewById(R.id.play1);
            int size = ScreenUtils.getScreenWidth(getContext()) / 4;
            icon.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        }

        void bind(final int index) {
            ShareBean share = mShareBeans.get(index);
            // type 1 shows the image itself, type 3 the video's thumbnail
            play.setVisibility(share.type == ShareBean.TYPE_VIDEO ? View.VISIBLE : View.GONE);
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(share.type == ShareBean.TYPE_VIDEO ? share.attachment : share.url)));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    long[] ids = new long[mShareBeans.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = mShareBeans.get(i).id;
                    }
                    ShareListDetailActivity.launch(mActivity, ids, index);
                }
            });
        }
    }

    private class InfoHolder extends RecyclerView.ViewHolder {
        private final TextView breed;
        private final TextView gender;
        private final TextView age;
        private final TextView arrive;
        private final TextView weight;
        private final TextView food;
        private final TextView notice;
        private final View noticeLayout;

        InfoHolder(View itemView) {
            super(itemView);
            setFullSpan(itemView, ViewGroup.LayoutParams.WRAP_CONTENT);
            breed = (TextView) itemView.findViewById(R.id.breed);
            gender = (TextView) itemView.findViewById(R.id.gender);
            age = (TextView) itemView.findViewById(R.id.age);
            arrive = (TextView) itemView.findViewById(R.id.arrive);
            weight = (TextView) itemView.findViewById(R.id.weight);
            food = (TextView) itemView.findViewById(R.id.food);
            notice = (TextView) itemView.findViewById(R.id.notice);
            noticeLayout = itemView.findViewById(R.id.notice_layout);
            itemView.findViewById(R.id.food_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // only the owner may choose a food; anyone may open a food that is set
                    if (mListener != null && mPetDetail.pet.breed != null && (isMe || mPetDetail.food != null)) {
                        mListener.onClickPetFood();
                    }
                }
            });
            noticeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (isMe) {
                        PetNoticeListActivity.launch(mActivity, mPetDetail);
                    }
                }
            });
        }

        void bind() {
            PetBean pet = mPetDetail.pet;
            breed.setText(pet.breed != null ? pet.breed.name : "");
            gender.setText((pet.isBoy() ? "男孩" : "女孩") + (pet.isSterilization() ? "（已绝育）" : ""));
            age.setText(TimeUtils.getPetAge(pet.birthday));
            arrive.setText(pet.goHomeTime > 0 ? TimeUtils.getIntervalDay(pet.goHomeTime, System.currentTimeMillis()) + "天" : "");
            weight.setText(mPetDetail.weight > 0 ? mPetDetail.weight + "kg" : "未填写");
            food.setText(mPetDetail.food != null ? mPetDetail.food.name : (isMe ? "点击添加" : "未填写"));
            noticeLayout.setVisibility(pet.breed != null && pet.breed.hasNotice() ? View.VISIBLE : View.GONE);
            StringBuilder sb = new StringBuilder();
            if (mPetDetail.notices != null) {
                for (PetNoticeBean bean : mPetDetail.notices) {
                    if (bean.isOpen) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(bean.getName());
                    }
                }
            }
            notice.setText(sb.length() > 0 ? sb : (isMe ? "点击设置" : "无"));
        }
    }

    private class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View itemView) {
            super(itemView);
            // fills the screen below the header: height minus 306dp
            setFullSpan(itemView, ScreenUtils.getScreenHeight(getContext()) - ScreenUtils.dp2px(getContext(), 306));
        }

        void bind() {
            LoadingView loadingView = (LoadingView) itemView;
            Integer state = mLoadStates.get(mTab);
            if (state == null || state == PetSpaceActivity.LOAD_STATUS_NONE) {
                loadingView.setVisibility(View.INVISIBLE);
                return;
            }
            loadingView.setVisibility(View.VISIBLE);
            if (state == PetSpaceActivity.LOAD_STATUS_LOADING) {
                loadingView.setLoading("正在载入中,请稍候...");
            } else if (state == PetSpaceActivity.LOAD_STATUS_NODATA) {
                loadingView.setNoDataDrawable(R.drawable.no_data_icon);
                loadingView.setNoDataVisible(mTab == PetSpaceActivity.TAB_RECORD ? "还没有记录哦~" : "还没有分享哦~");
            } else {
                loadingView.setLoadFailVisible("咦，网络不给力~\n点击图片，重新加载");
                loadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        if (mListener == null) {
                            return;
                        }
                        if (mTab == PetSpaceActivity.TAB_RECORD) {
                            mListener.OnClickLoadRecord();
                        } else if (mTab == PetSpaceActivity.TAB_SHARES) {
                            mListener.onClickLoadShare();
                        } else {
                            mListener.onClickLoadInfo();
                        }
                    }
                });
            }
        }
    }
}
