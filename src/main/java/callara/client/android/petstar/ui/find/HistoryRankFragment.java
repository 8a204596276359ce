/*
 * Shows a paged list of past rankings, where each row is a date with up to three of that day's
 * shares, their like counts and a link to the full day. onActivityCreated attaches the adapter and
 * starts the first load, which must come after onViewCreated has looked up the views.
 * Pull-to-refresh, the load-more scroll attacher and the retry button all end in loadData.
 * loadData asks ShareController for a page keyed by mPageNextNo, and its listener callbacks fill
 * mHistoryListBean, update the loading, footer and refresh views, and store the next page key. The
 * isLoading flag is shared with the attacher so that it does not start a second load while one is
 * running.
 */
package callara.client.android.petstar.ui.find;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.HistoryRankBean;
import callara.client.android.library.http.bean.HistoryRankListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class HistoryRankFragment extends PetstarFragment {
    private LoadingView mLoadingView;

    private ListView mRecyclerView;

    /**
     * The adapter reads mHistoryListBean directly, so every change to the list below is followed
     * by a notify call on this adapter.
     */
    private final RankAdapter mRankAdapter = new RankAdapter();
    private final List<HistoryRankBean> mHistoryListBean = new ArrayList<>();

    private PullToRefreshView mPullToRefreshView;

    private LoadMoreView mLoadMoreView;

    private BaseAttacher mLoadMoreAttacher;

    /**
     * Set true in onStart and cleared only in onNext and onError, so a load that delivers only
     * cached data leaves it true until the network answer arrives.
     */
    private boolean isLoading;

    private LayoutInflater mLayoutInflater;

    /**
     * Page cursor sent to the controller. refreshData resets it to 0 and onNext replaces it with
     * result.time, so after the first page it holds a server time value rather than a page count.
     * The callbacks treat any value of 1 or less as the first page.
     */
    private long mPageNextNo = 1;
    /**
     * Number of ranking rows requested per page.
     */
    private final int mPageSize = 20;

    public HistoryRankFragment() {
    }

    public static HistoryRankFragment newInstance () {
        HistoryRankFragment usersListFragment = new HistoryRankFragment();
        return usersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_square_history_rank_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (ListView) view.findViewById(R.id.users_recycler_view);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        // The footer is added here, before onActivityCreated calls setAdapter; on older platform
        // versions a ListView accepts footer views only before its adapter is set.
        mRecyclerView.addFooterView(mLoadMoreView);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // When scrolling nears the end, the attacher calls loadMoreData, but only while the
        // isLoading callback reports false.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // The offset is 5 on Wi-Fi and 2 otherwise, and it is read only once, when the view is
        // created.
        mLoadMoreAttacher.setLoadMoreOffset((NetworkUtils.isWifiConnected(getContext()) ? 5 : 2));
    }

    /**
     * Resetting the cursor to 0 makes every callback treat the answer as the first page, which
     * replaces the list. Cached data is requested only when nothing is shown yet, so a refresh of
     * a visible list skips the cache.
     */
    private void refreshData() {
        mPageNextNo = 0;
        if (mHistoryListBean.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    /**
     * Uses the cursor left by the last successful response and never asks for cached data.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Each callback returns early when getActivity() is null, so views are not touched after the
     * fragment has been detached.
     */
    private void loadData(boolean needCache) {

        ShareController.getInstance().getHistoryRankList(getLoginAccount(), mPageNextNo, mPageSize, needCache, new Listener<HistoryRankListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (getActivity() == null) {
                            return;
                        }
                        isLoading = true;

                        // A first-page request (cursor 0) keeps the footer hidden; later pages
                        // show the loading text in the footer below the existing rows.
                        if (mPageNextNo > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        if (getActivity() == null) {
                            return;
                        }
                        // On a cache miss for the first page, the full-screen loading message
                        // covers the empty list until the network result arrives.
                        if (mPageNextNo <= 1) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, HistoryRankListBean result, Object... otherResults) {
                        if (getActivity() == null) {
                            return;
                        }

                        // A cached first page replaces the current rows; onNext replaces them
                        // again with the network result.
                        if (mPageNextNo <= 1) {
                            mHistoryListBean.clear();
                            mRankAdapter.notifyDataSetInvalidated();
                        }

                        if (result.ranks != null && !result.ranks.isEmpty()) {
                            mHistoryListBean.addAll(result.ranks);
                            mRankAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNext(Controller controller, HistoryRankListBean result, Object... otherResults) {
                        if (getActivity() == null) {
                            return;
                        }

                        // For the first page, the network result discards the rows that the cache
                        // may have shown, so the rows are not duplicated.
                        if (mPageNextNo <= 1) {
                            mHistoryListBean.clear();
                            mRankAdapter.notifyDataSetInvalidated();
                        }

                        // Defaults the footer to the no-more text; the branch below switches it
                        // back to the loading text when more rows remain.
                        mLoadMoreView.noMoreText();
                        if (result != null) {
                            if (result.ranks != null && !result.ranks.isEmpty()) {
                                mHistoryListBean.addAll(result.ranks);
                                mRankAdapter.notifyDataSetChanged();
                            }

                            if (result.ranks != null && !result.ranks.isEmpty()) {
                                // For example, with count 45, two pages give 40 rows, which is
                                // fewer than 45, so load-more stays on and the attacher restarts.
                                // A third page of 5 gives 45 rows, and load-more is turned off.
                                if (mHistoryListBean.size() >= result.count) {
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                }else {
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                    mLoadMoreView.loadMoreText();
                                }
                            }else {
                                // An empty page also stops further loading, even if the total
                                // count has not been reached.
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            }
                        }

                        // Any rows hide the loading view; an empty list shows the no-data message
                        // instead.
                        if (!mHistoryListBean.isEmpty()) {
                            mLoadingView.setLoading(false);
                        } else {
                            mLoadingView.setNoDataVisible("还没有历史榜哦");
                        }

                        mPullToRefreshView.setRefreshComplete();
                        if (result != null) {
                            // The returned time becomes the next cursor. If the result is null,
                            // the cursor stays unchanged, so the next load repeats the same
                            // request.
                            mPageNextNo = result.time;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        if (getActivity() == null) {
                            return;
                        }
                        // With nothing on screen, a full-screen failure view offers a retry that
                        // restarts from the first page; otherwise a toast reports the error and
                        // the rows stay visible.
                        if (mHistoryListBean.isEmpty()) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    refreshData();
                                }
                            });
                        }else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshFail();
                        isLoading = false;
                        // Load-more is re-enabled so that scrolling can retry the failed page,
                        // because the cursor was not advanced.
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mRecyclerView, which onViewCreated has already found, and starts the first load
        // from cursor 0.
        mRecyclerView.setAdapter(mRankAdapter);
        refreshData();
    }

    /**
     * One row per HistoryRankBean, read by position from mHistoryListBean.
     */
    private class RankAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mHistoryListBean.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankViewHolder holder;
            // A recycled row keeps its RankViewHolder in the view tag, so the findViewById lookups
            // run only once per inflated row.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.square_history_rank_list_item, null);
                holder = new RankViewHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (RankViewHolder) convertView.getTag();
            }
            final HistoryRankBean historyRankBean = mHistoryListBean.get(position);
            // Only the first three shares are shown; extra shares are ignored, and a slot without
            // a share keeps a null bean.
            List<ShareBean> shareBeanList = historyRankBean.shares;
            ShareBean bean1 = null;
            ShareBean bean2 = null;
            ShareBean bean3 = null;
            if (shareBeanList.size() > 0) {
                bean1 = shareBeanList.get(0);
            }
            if (shareBeanList.size() > 1) {
                bean2 = shareBeanList.get(1);
            }
            if (shareBeanList.size() > 2) {
                bean3 = shareBeanList.get(2);
            }

            holder.time.setText(TimeUtils.timeFormatSquareRank(historyRankBean.date));
            // The listener is set on every bind, so a recycled row opens the date of the ranking
            // it now shows.
            holder.more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    DayRankActivity.launch(getActivity(), historyRankBean.date);
                }
            });

            // Every slot sets its visibility in both branches, so a recycled row cannot keep a
            // slot from its earlier ranking. INVISIBLE keeps the slot's space, so the remaining
            // slots keep their positions.
            if (bean1 != null) {
                String url = setVideoFlag(holder.video_flag1, bean1);
                setIcon(holder.icon1, url);
                setOnClick(holder.rl_layout1, bean1);
                // Concatenation turns the number into a String; passing an int to setText would be
                // read as a string resource id.
                holder.number1.setText("" + bean1.likeNum);
                holder.rl_layout1.setVisibility(View.VISIBLE);
            } else {
                holder.rl_layout1.setVisibility(View.INVISIBLE);
            }
            if (bean2 != null) {
                String url = setVideoFlag(holder.video_flag2, bean2);
                setIcon(holder.icon2, url);
                setOnClick(holder.rl_layout2, bean2);
                holder.number2.setText("" + bean2.likeNum);
                holder.rl_layout2.setVisibility(View.VISIBLE);
            } else {
                holder.rl_layout2.setVisibility(View.INVISIBLE);
            }
            if (bean3 != null) {
                String url = setVideoFlag(holder.video_flag3, bean3);
                setIcon(holder.icon3, url);
                setOnClick(holder.rl_layout3, bean3);
                holder.number3.setText("" + bean3.likeNum);
                holder.rl_layout3.setVisibility(View.VISIBLE);
            } else {
                holder.rl_layout3.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Sets the video flag's visibility and returns the preview image URL for the share; the
     * visibility is set in both branches because the flag views are reused across rows.
     */
    private String setVideoFlag(View view, ShareBean bean) {
        String picUrl = "";
        // type 3 is a video share: show the flag and use the attachment as preview
        if (bean.type == 3) {
            view.setVisibility(View.VISIBLE);
            picUrl = ImageDisplayer.getWebP320PicUrl(bean.attachment);
        }else {
            view.setVisibility(View.GONE);
            picUrl = ImageDisplayer.getWebP320PicUrl(bean.url);
        }
        return picUrl;
    }

    private void setIcon(SimpleDraweeView view, String url) {
        // Forces the image into a square whatever size the source image has.
        view.setAspectRatio(1.0f);
        view.setImageURI(UriUtils.parseUri(url));
    }

    /**
     * Replaces any listener from an earlier binding, so a tap opens the detail screen for the
     * share now shown in that slot.
     */
    private void setOnClick(View view, final ShareBean share) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ShareDetailActivity.launch(getActivity(), share.id);
            }
        });
    }


    /**
     * Holds the lookups for one row layout: three share slots, each with an image, a like count, a
     * video flag and a container, plus the date and the link to the full day.
     */
    private class RankViewHolder{
        public SimpleDraweeView icon1;
        public SimpleDraweeView icon2;
        public SimpleDraweeView icon3;
        public TextView number1;
        public TextView number2;
        public TextView number3;
        public ImageView video_flag1;
        public ImageView video_flag2;
        public ImageView video_flag3;
        public TextView time;
        public TextView more;
        public RelativeLayout rl_layout1;
        public RelativeLayout rl_layout2;
        public RelativeLayout rl_layout3;

        public RankViewHolder(View view) {
            icon1 = (SimpleDraweeView) view.findViewById(R.id.icon1);
            icon2 = (SimpleDraweeView) view.findViewById(R.id.icon2);
            icon3 = (SimpleDraweeView) view.findViewById(R.id.icon3);
            number1 = (TextView) view.findViewById(R.id.number1);
            number2 = (TextView) view.findViewById(R.id.number2);
            number3 = (TextView) view.findViewById(R.id.number3);
            video_flag1 = (ImageView) view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView) view.findViewById(R.id.video_flag2);
            video_flag3 = (ImageView) view.findViewById(R.id.video_flag3);
            time = (TextView) view.findViewById(R.id.time);
            more = (TextView) view.findViewById(R.id.more);
            rl_layout1 = (RelativeLayout) view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
            rl_layout3 = (RelativeLayout) view.findViewById(R.id.rl_layout3);
        }
    }
}
