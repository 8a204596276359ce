/*
 * Shows one day's ranked shares as a list of rows. onViewCreated reads the time argument and wires
 * pull-to-refresh, and onActivityCreated attaches RankAdapter and starts the first load. loadData
 * asks ShareController for the rank list, and each result callback replaces mDayListBean, the one
 * list that both the adapter and the detail launch read, then updates the loading view and the
 * refresh state. RankAdapter folds that flat list into rows of one, two and then three cells, each
 * bound through a holder matched to the row's view type. A tapped cell opens
 * ShareListDetailActivity with every share id and the tapped index.
 */
package callara.client.android.petstar.ui.find;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import callara.client.android.library.http.bean.DayRankListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class DayRankFragment extends PetstarFragment {

    private ListView mRecyclerView;

    /**
     * Reads straight from mDayListBean, so every change to that list needs a notify call before
     * the ListView redraws.
     */
    private final RankAdapter mRankAdapter = new RankAdapter();

    /**
     * Shares in rank order; each load callback clears and refills it.
     */
    private final List<ShareBean> mDayListBean = new ArrayList<>();

    private LoadingView mLoadingView;

    private PullToRefreshView mPullToRefreshView;

    private LayoutInflater mLayoutInflater;

    /**
     * Read in onViewCreated. RankViewHolder1 sizes its views from it, and holders are only built
     * in getView after onActivityCreated sets the adapter, so it is set by then.
     */
    private int mScreenWidth;

    private long mTime;

    /**
     * The time goes in the arguments bundle, which the framework keeps across recreation; the
     * "time" key must match the one read in onViewCreated.
     */
    public static DayRankFragment newInstance(long time) {
        Bundle bundle = new Bundle();
        bundle.putLong("time", time);
        DayRankFragment usersListFragment = new DayRankFragment();
        usersListFragment.setArguments(bundle);
        return usersListFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return mLayoutInflater.inflate(R.layout.fragment_square_day_rank_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before onActivityCreated's first loadData, which sends it to the controller.
        mTime = getArguments().getLong("time");
        mRecyclerView = (ListView) view.findViewById(R.id.users_recycler_view);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mScreenWidth = ScreenUtils.getScreenWidth(getActivity());
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An empty list lets the refresh request allow the cache again; once shares are
                // shown it passes needCache false.
                if (mDayListBean.isEmpty()) {
                    loadData(true);
                } else {
                    loadData(false);
                }
            }
        });
    }

    /**
     * Each callback first checks getActivity(), since a result can arrive after the fragment is
     * detached, when its views are no longer usable. Cached data can fill the list early; onNext
     * then replaces it and settles the loading view and the refresh indicator.
     */
    private void loadData(final boolean needCache) {
        ShareController.getInstance().getDayRankList(getLoginAccount(), needCache, mTime, new Listener<DayRankListBean>() {
            @Override
            public void onCacheComplete(Controller controller, DayRankListBean result, Object... tag) {
                if (getActivity() != null) {
                    // Cleared before the empty check, so an empty cached result still empties the
                    // list.
                    mDayListBean.clear();
                    mRankAdapter.notifyDataSetInvalidated();
                    if (result.shares != null && !result.shares.isEmpty()) {
                        mDayListBean.addAll(result.shares);
                        mRankAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                if (getActivity() != null) {
                    // No cached copy, so the loading message stays up until onNext or onError.
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, DayRankListBean result, Object... tag) {
                if (getActivity() != null) {
                    mDayListBean.clear();
                    mRankAdapter.notifyDataSetInvalidated();
                    // A null shares field counts as an empty day, and the no-data text is shown
                    // instead of the list.
                    if (result.shares != null) {
                        mDayListBean.addAll(result.shares);
                    }
                    mRankAdapter.notifyDataSetChanged();
                    // Ends the refresh indicator whether or not any shares came back.
                    mPullToRefreshView.setRefreshComplete();
                    if (!mDayListBean.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("日榜还没有数据哦");
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (getActivity() != null) {
                    // With nothing on screen, the failure text takes the list area and its retry
                    // reloads with the cache allowed. With shares already shown, they stay and
                    // only a toast reports the error.
                    if (mDayListBean.isEmpty()) {
                        mLoadingView.setLoadFailVisible(e.getDetail());
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                            @Override
                            public void onClickFailView() {
                                loadData(true);
                            }
                        });
                    } else {
                        ToastUtils.show(getContext(), e.getDetail());
                    }
                    mPullToRefreshView.setRefreshFail();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setAdapter(mRankAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Runs after onViewCreated has found the views and read mTime; the first load allows
        // cached data.
        loadData(true);
    }

    /**
     * Position 0 holds share 0, position 1 holds shares 1 and 2, and each position p from 2 on
     * holds shares 3(p-1) to 3(p-1)+2. Cells past the end of the list are made invisible.
     */
    private class RankAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * The three view types match the three row layouts. ListView only hands a convertView back
         * to a row of the same type, so the cast of the tag's holder in getView holds.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : (position == 1 ? 1 : 2);
        }

        // 第一行1个，第二行2个，之后每行3个
        @Override
        public int getCount() {
            // Worked counts: 0 shares give 0 rows, 1 gives 1, and 2 or 3 give 2. From 4 on, the
            // first three rows take up to 6 shares, and (size - 4) / 3 adds a row per further
            // three, so a partial group still gets a row: 4 to 6 shares give 3 rows, 7 to 9 give
            // 4, and 10 give 5.
            if (mDayListBean.isEmpty() || mDayListBean.size() == 1) {
                return mDayListBean.size();
            } else if (mDayListBean.size() <= 3) {
                return 2;
            } else {
                return 3 + (mDayListBean.size() - 4) / 3;
            }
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

            int viewType = getItemViewType(position);
            RankViewHolder holder;
            // A new row inflates the layout for its type and keeps the holder in the view's tag; a
            // recycled row reuses that holder.
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_1, null);
                    holder = new RankViewHolder1(convertView);
                } else if (viewType == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_2, null);
                    holder = new RankViewHolder2(convertView);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.square_day_rank_list_item_3, null);
                    holder = new RankViewHolder3(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (RankViewHolder) convertView.getTag();
            }
            // Each branch rebinds its cells, visibility included, because a recycled row may still
            // show the shares it held before.
            if (viewType == 0) {
                ShareBean bean = mDayListBean.get(0);
                RankViewHolder1 holder1 = (RankViewHolder1) holder;
                // Only the top share asks for the big image URL, and it is tapped through its icon
                // rather than a cell layout.
                String url = setVideoFlag(holder1.video_flag, bean, true);
                setOnClick(holder1.icon, bean);
                setIcon(holder1.icon, url);
                holder1.number.setText(bean.likeNum + "");
            } else if (viewType == 1) {
                RankViewHolder2 holder2 = (RankViewHolder2) holder;
                ShareBean bean1 = null;
                ShareBean bean2 = null;
                // The size checks stop reads past the end when only 2 shares exist, which leaves
                // the second cell empty.
                if (mDayListBean.size() > 1) {
                    bean1 = mDayListBean.get(1);
                }
                if (mDayListBean.size() > 2) {
                    bean2 = mDayListBean.get(2);
                }

                if (bean1 != null) {
                    String url = setVideoFlag(holder2.video_flag1, bean1, false);
                    setIcon(holder2.icon1, url);
                    holder2.number1.setText(bean1.likeNum + "");
                    setOnClick(holder2.rl_layout1, bean1);
                    holder2.rl_layout1.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the empty cell's space, so the filled cells
                    // keep their place.
                    holder2.rl_layout1.setVisibility(View.INVISIBLE);
                }
                if (bean2 != null) {
                    String url = setVideoFlag(holder2.video_flag2, bean2, false);
                    setIcon(holder2.icon2, url);
                    holder2.number2.setText(bean2.likeNum + "");
                    setOnClick(holder2.rl_layout2, bean2);
                    holder2.rl_layout2.setVisibility(View.VISIBLE);
                } else {
                    holder2.rl_layout2.setVisibility(View.INVISIBLE);
                }
            } else {
                RankViewHolder3 holder3 = (RankViewHolder3) holder;
                ShareBean bean1 = null;
                ShareBean bean2 = null;
                ShareBean bean3 = null;
                // With 7 shares, row 3 asks for indexes 6, 7 and 8 but finds only 6, so its second
                // and third cells turn invisible.
                if (mDayListBean.size() > (position - 1) * 3) {
                    bean1 = mDayListBean.get((position - 1) * 3);
                }
                if (mDayListBean.size() > (position - 1) * 3 + 1) {
                    bean2 = mDayListBean.get((position - 1) * 3 + 1);
                }
                if (mDayListBean.size() > (position - 1) * 3 + 2) {
                    bean3 = mDayListBean.get((position - 1) * 3 + 2);
                }

                if (bean1 != null) {
                    String url = setVideoFlag(holder3.video_flag1, bean1, false);
                    setIcon(holder3.icon1, url);
                    holder3.number1.setText(bean1.likeNum + "");
                    setOnClick(holder3.rl_layout1, bean1);
                    holder3.rl_layout1.setVisibility(View.VISIBLE);
                } else {
                    holder3.rl_layout1.setVisibility(View.INVISIBLE);
                }
                if (bean2 != null) {
                    String url = setVideoFlag(holder3.video_flag2, bean2, false);
                    setIcon(holder3.icon2, url);
                    holder3.number2.setText(bean2.likeNum + "");
                    setOnClick(holder3.rl_layout2, bean2);
                    holder3.rl_layout2.setVisibility(View.VISIBLE);
                } else {
                    holder3.rl_layout2.setVisibility(View.INVISIBLE);
                }
                if (bean3 != null) {
                    String url = setVideoFlag(holder3.video_flag3, bean3, false);
                    setIcon(holder3.icon3, url);
                    holder3.number3.setText(bean3.likeNum + "");
                    setOnClick(holder3.rl_layout3, bean3);
                    holder3.rl_layout3.setVisibility(View.VISIBLE);
                } else {
                    holder3.rl_layout3.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Returns the image URL and sets the flag view as a side effect. Type 3 shows the flag and
         * takes the image from attachment; any other type hides it with GONE and uses url. isbig
         * picks useWebpShareImage, which also needs the context, over the 320 variant used by the
         * smaller cells.
         */
        private String setVideoFlag(View view, ShareBean bean, boolean isbig) {
            String url;
            if (bean.type == 3) {
                view.setVisibility(View.VISIBLE);
                url = isbig ?
                        ImageDisplayer.useWebpShareImage(getContext(), bean.attachment) :
                        ImageDisplayer.getWebP320PicUrl(bean.attachment);
            } else {
                view.setVisibility(View.GONE);
                url = isbig ?
                        ImageDisplayer.useWebpShareImage(getContext(), bean.url) :
                        ImageDisplayer.getWebP320PicUrl(bean.url);
            }
            return url;
        }

        private void setIcon(SimpleDraweeView view, String url) {
            // An aspect ratio of 1 makes the drawee's height follow its width, so each image is
            // square.
            view.setAspectRatio(1.0f);
            view.setImageURI(UriUtils.parseUri(url));
        }

        /**
         * The listener captures the bean at bind time, and each bind sets a new one, so a recycled
         * cell opens its current share.
         */
        private void setOnClick(View view, final ShareBean bean) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    launchToShareListDetailActivity(bean);
                }
            });
        }

        /**
         * Sends the whole current list, not just the tapped share: ids are copied in rank order
         * and the tapped index is found by id. If no id matches, position stays 0; if an id
         * repeats, the last match wins.
         */
        private void launchToShareListDetailActivity(ShareBean bean) {
            if (mDayListBean != null && !mDayListBean.isEmpty() &&
                     bean != null) {
                long shareIds[] = new long[mDayListBean.size()];
                int position = 0;
                for(int i = 0; i < mDayListBean.size(); i++) {
                    shareIds[i] = mDayListBean.get(i).id;
                    if (shareIds[i] == bean.id) {
                        position = i;
                    }
                }
                ShareListDetailActivity.launch(getActivity(), shareIds, position);
            }
        }
    }

    /**
     * Empty base type so the tag can hold any of the three holders; the view passed in is not used
     * here.
     */
    private class RankViewHolder {
        public RankViewHolder(View view) {
        }
    }

    private class RankViewHolder1 extends RankViewHolder{

        public SimpleDraweeView icon;

        public TextView number;

        public ImageView video_flag;

        public RankViewHolder1(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            number = (TextView) view.findViewById(R.id.number);
            video_flag = (ImageView) view.findViewById(R.id.video_flag);
            // Worked for a 720 px wide screen: the icon is 720 * 56 / 100 = 403 px square, its
            // frame icon_root_view is 403 + 56 = 459 px and sits 80 px above the row's bottom, and
            // the row is 574 px tall. Integer division truncates each part.
            int iconWidth = mScreenWidth * 56 / 100;
            int iconHeight = mScreenWidth * 56 / 100;
            AbsListView.LayoutParams paramsRootLayout = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mScreenWidth * 574 / 720);
            RelativeLayout root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);
            root_layout.setLayoutParams(paramsRootLayout);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    iconWidth + mScreenWidth * 14 / 180, iconHeight+mScreenWidth * 14 / 180);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params1.setMargins(0, 0, 0, mScreenWidth * 20 / 180);
            RelativeLayout icon_root_view = (RelativeLayout) view.findViewById(R.id.icon_root_view);
            icon_root_view.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    iconWidth, iconHeight);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout icon_view = (RelativeLayout) view.findViewById(R.id.icon_view);
            icon_view.setLayoutParams(params2);

        }
    }

    /**
     * Holds the two cells of row 1; rl_layout1 and rl_layout2 are the tappable containers that
     * getView shows or hides.
     */
    private class RankViewHolder2 extends RankViewHolder{

        public SimpleDraweeView icon1;
        public SimpleDraweeView icon2;

        public TextView number1;
        public TextView number2;

        public ImageView video_flag1;
        public ImageView video_flag2;
        public RelativeLayout rl_layout1;
        public RelativeLayout rl_layout2;

        public RankViewHolder2(View view) {
            super(view);
            icon1 = (SimpleDraweeView) view.findViewById(R.id.icon1);
            icon2 = (SimpleDraweeView) view.findViewById(R.id.icon2);
            number1 = (TextView) view.findViewById(R.id.number1);
            number2 = (TextView) view.findViewById(R.id.number2);
            video_flag1 = (ImageView) view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView) view.findViewById(R.id.video_flag2);
            rl_layout1 = (RelativeLayout) view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
        }

    }

    /**
     * Holds the three cells of each later row, laid out like RankViewHolder2 with a third set of
     * views.
     */
    private class RankViewHolder3 extends RankViewHolder{
        public SimpleDraweeView icon1;
        public SimpleDraweeView icon2;

        public SimpleDraweeView icon3;


        public TextView number1;
        public TextView number2;

        public TextView number3;

        public ImageView video_flag1;
        public ImageView video_flag2;

        public ImageView video_flag3;
        public RelativeLayout rl_layout1;
        public RelativeLayout rl_layout2;
        public RelativeLayout rl_layout3;

        public RankViewHolder3(View view) {
            super(view);
            icon1 = (SimpleDraweeView) view.findViewById(R.id.icon1);
            icon2 = (SimpleDraweeView) view.findViewById(R.id.icon2);
            icon3 = (SimpleDraweeView) view.findViewById(R.id.icon3);

            number1 = (TextView) view.findViewById(R.id.number1);
            number2 = (TextView) view.findViewById(R.id.number2);
            number3 = (TextView) view.findViewById(R.id.number3);

            video_flag1 = (ImageView) view.findViewById(R.id.video_flag1);
            video_flag2 = (ImageView) view.findViewById(R.id.video_flag2);
            video_flag3 = (ImageView) view.findViewById(R.id.video_flag3);

            rl_layout1 = (RelativeLayout) view.findViewById(R.id.rl_layout1);
            rl_layout2 = (RelativeLayout) view.findViewById(R.id.rl_layout2);
            rl_layout3 = (RelativeLayout) view.findViewById(R.id.rl_layout3);
        }
    }

}
