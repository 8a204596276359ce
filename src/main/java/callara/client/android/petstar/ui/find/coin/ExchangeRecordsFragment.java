/*
 * Shows the signed-in user's coin history as a paged, date-grouped list with pull-to-refresh and
 * load-more on scroll. Every load goes through loadData, which cancels any request still running
 * and asks ShopController for one page starting at the mPageNextNo cursor. The listener callbacks
 * append the returned records to the raw list, and setListviewBean rebuilds the adapter's display
 * list from it, inserting divider rows between days and tagging each row with timeline and
 * background shapes. A SynTaskEvent, a pull gesture or the retry button restarts from the first
 * page; the event bus registration made in onActivityCreated is undone in onDestroy.
 */
package callara.client.android.petstar.ui.find.coin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SynTaskEvent;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class ExchangeRecordsFragment extends PetstarFragment {

    private PullToRefreshView mPullToRefreshView;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private LayoutInflater mLayoutInflater;
    /**
     * Reads mUserCoinListLocal, not the raw list, so what it shows changes only after
     * setListviewBean has run.
     */
    private final ScoreStatementAdapter mScoreStatementAdapter = new ScoreStatementAdapter();
    private ListView mRecyclerView;
    /**
     * Every record received so far, across pages and in arrival order; cleared when a first-page
     * response (cursor 0 or 1) arrives.
     */
    private final List<UserCoinHistoryBean> mUserCoinListHttp = new ArrayList<UserCoinHistoryBean>();
    /**
     * Display list derived from mUserCoinListHttp: the same bean objects plus divider beans
     * between days, rebuilt in full by setListviewBean on each append.
     */
    private final List<UserCoinHistoryBean> mUserCoinListLocal = new ArrayList<UserCoinHistoryBean>();
    /**
     * Paging cursor sent with each request; refreshData resets it to 0 and each successful
     * response replaces it with result.time, so the next load-more sends whatever the server
     * returned there.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Returned to Mugen through isLoading() so it does not start another load-more while a request
     * runs; set in onStart, cleared in onNext and onError.
     */
    private boolean isLoading;
    /**
     * The request currently running; cancelled before a new one is issued and in onDestroy, so an
     * older response cannot append to the list after a newer load has started.
     */
    private Controller mLastController;
    /**
     * Lets initData run its cached first load once, unless the list is still empty.
     */
    private boolean isInitData = false;
    private BaseAttacher mLoadMoreAttacher;

    public static ExchangeRecordsFragment newInstance() {
        return new ExchangeRecordsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        return mLayoutInflater.inflate(R.layout.fragment_score_statement, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the first page and skips the cache.
                refreshData(false);
            }
        });

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mRecyclerView = (ListView) view.findViewById(R.id.recycler_view);

        // Blank 17dp spacer views above and below the rows; the load-more footer is added after
        // the bottom spacer, so it sits last.
        View foodView = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(getContext(), 17));
        foodView.setLayoutParams(params);
        mRecyclerView.addFooterView(foodView);

        View headView = new View(getActivity());
        AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(getContext(), 17));
        headView.setLayoutParams(headParams);
        mRecyclerView.addHeaderView(headView);

        mLoadMoreView = new LoadMoreView(getActivity());
        // Stays hidden until onStart of a load-more request shows it.
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView.addFooterView(mLoadMoreView);

        mRecyclerView.setAdapter(mScoreStatementAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventBusUtil.getInstance().getCommonEventBus().register(this);

        // Mugen watches the list scroll and calls loadMoreData near the end; it needs
        // mRecyclerView, which onViewCreated has already found by this point.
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
        // The next page is requested within 5 items of the end on Wi-Fi and within 2 otherwise.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * Loads the first page with cache on the first call, or whenever nothing has been loaded yet;
     * later calls with data present do nothing.
     */
    public void initData() {
        if (!isInitData || mUserCoinListHttp.isEmpty()) {
            isInitData = true;
            refreshData(true);
        }
    }

    /**
     * Posted on the common event bus, for example by InviteCodeTaskDetailActivity after an invite
     * code is accepted; reloads the first page from the network so the new entry appears.
     */
    public void onEventMainThread(SynTaskEvent event) {
        refreshData(false);
    }

    private void refreshData(boolean isNeedCache) {
        mPageNextNo = 0;
        loadData(isNeedCache);
    }

    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Only one request exists at a time. viewCache is true only for the load started by initData,
     * which lets onCacheComplete show cached rows before the network answers.
     */
    private void loadData(boolean viewCache) {
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = ShopController.getInstance().getUserScoreStatements(getLoginAccount(), mPageNextNo, mPageSize, viewCache, new Listener<GetUserCoinHistoryListBean>() {
            @Override
            public void onStart(Controller controller) {
                // Each callback returns early once the fragment has no activity, so no views or
                // resources are touched after detachment.
                if (getActivity() == null) {
                    return;
                }
                isLoading = true;
                // A cursor above 0 means a load-more, so the footer shows its loading text; a
                // refresh hides it.
                if (mPageNextNo > 0) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetUserCoinHistoryListBean result, Object... otherResults) {
                if (getActivity() == null) {
                    return;
                }

                // Cursor 0 or 1 marks a first page, so earlier rows are dropped before the cached
                // ones are added.
                if (mPageNextNo <= 1) {
                    mUserCoinListHttp.clear();
                    mScoreStatementAdapter.notifyDataSetInvalidated();
                }
                if (result.coinHistoryList != null && !result.coinHistoryList.isEmpty()) {
                    mUserCoinListHttp.addAll(result.coinHistoryList);
                    setListviewBean(mUserCoinListHttp);// 设置账目页面的背景与XY位置
                    mScoreStatementAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                if (getActivity() == null) {
                    return;
                }

                // With no cached data on a first load, the full-screen loading view shows instead.
                if (mPageNextNo <= 0) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, GetUserCoinHistoryListBean result, Object... otherResults) {
                if (getActivity() == null) {
                    return;
                }
                // A first-page network response replaces everything, including cached rows that
                // onCacheComplete may have shown.
                if (mPageNextNo <= 1) {
                    mUserCoinListHttp.clear();
                    mUserCoinListLocal.clear();
                    mScoreStatementAdapter.notifyDataSetInvalidated();
                }
                if (result != null) {
                    if (result.coinHistoryList != null && !result.coinHistoryList.isEmpty()) {
                        mUserCoinListHttp.addAll(result.coinHistoryList);
                        setListviewBean(mUserCoinListHttp);// 设置账目页面的背景与XY位置
                        mScoreStatementAdapter.notifyDataSetChanged();
                    }
                    if (result.coinHistoryList != null && !result.coinHistoryList.isEmpty()) {
                        // Load-more stays on only while fewer records than result.count are held:
                        // with count 45, pages of 20 and 20 give 40 < 45, so the attacher
                        // restarts; a third page of 5 reaches 45 and turns it off. An empty page
                        // also turns it off.
                        if (mUserCoinListHttp.size() >= result.count) {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }
                }
                // An empty list after a response shows the no-data message instead of rows.
                if (!mUserCoinListHttp.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有数据哦");
                }
                mLoadMoreView.noMoreText();
                if (result != null) {
                    // The response's time field becomes the cursor that the next request's onStart
                    // and first-page checks read.
                    mPageNextNo = result.time;
                }
                isLoading = false;
                mPullToRefreshView.setRefreshComplete();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                if (getActivity() == null) {
                    return;
                }

                // With nothing on screen, the failure replaces the list with a retry view that
                // reloads the first page; otherwise the rows stay and the error is only shown as a
                // toast.
                if (mUserCoinListHttp.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            refreshData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                // Load-more is turned back on so scrolling to the end retries; mPageNextNo was not
                // advanced, so the same page is requested again.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });

    }

    /**
     * Holds an item row's child views so getView binds without new lookups; only item rows (view
     * type 0) get one, divider rows carry no tag.
     */
    private class PetViewHolder {
        public TextView date;
        public SimpleDraweeView icon;
        public TextView name;
        public TextView scoreChange;
        public View line;
        public ImageView detailLayout;
        public ImageView timeline;

        public PetViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.date);
            timeline = (ImageView) view.findViewById(R.id.timeline);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            scoreChange = (TextView) view.findViewById(R.id.scoreChange);
            line = view.findViewById(R.id.line);
            detailLayout = (ImageView) view.findViewById(R.id.detail_layout);
            // detail_layout is stretched to fill its RelativeLayout parent in both directions, so
            // the background set in getView spans that parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            detailLayout.setLayoutParams(params);
        }
    }

    /**
     * Serves mUserCoinListLocal and renders two row kinds: dividers and record rows.
     */
    private class ScoreStatementAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserCoinListLocal.size();
        }

        @Override
        public UserCoinHistoryBean getItem(int position) {
            return mUserCoinListLocal.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns, so ListView recycles dividers and
            // item rows separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            UserCoinHistoryBean bean = mUserCoinListLocal.get(position);
            if (bean.isDivider) {
                return 1;// 无时间轴 1为分割线
            } else {
                return 0;// 有时间轴layout 0为账目详情
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder = null;
            // A recycled convertView already has this position's type because of getViewTypeCount;
            // a freshly inflated divider gets no holder.
            if (convertView == null) {
                if (getItemViewType(position) == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.score_statement_list_divider, null);
                } else if (getItemViewType(position) == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.score_statement_list_item, null);
                    holder = new PetViewHolder(convertView);
                    convertView.setTag(holder);
                }
            }
            // Divider views carry no tag, so holder is null for them and the binding below is
            // skipped.
            holder = (PetViewHolder) convertView.getTag();
            if (getItemViewType(position) == 0 && holder != null) {
                final UserCoinHistoryBean bean = mUserCoinListLocal.get(position);

                // Timeline types 1, 3, 4 and 5 open or close a day group, so they show the date
                // and a shaped timeline piece; type 2 or any other value hides the date with
                // INVISIBLE, which keeps its space so rows line up, and draws the plain line.
                if (bean.timelineTpye == 1 || bean.timelineTpye == 3 || bean.timelineTpye == 4 || bean.timelineTpye == 5) {
                    holder.date.setVisibility(View.VISIBLE);
                    holder.date.setText(TimeUtils.timeFormat3(bean.date));
                    if (bean.timelineTpye == 1) {
                        holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_top);
                    } else if (bean.timelineTpye == 3) {
                        holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_middle);
                    } else if (bean.timelineTpye == 4) {
                        holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_single);
                    } else if (bean.timelineTpye == 5) {
                        holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_bottom);
                    }
                } else {
                    holder.date.setVisibility(View.INVISIBLE);
                    holder.timeline.setBackgroundResource(R.drawable.shop_statement_timeline_line);
                }
                holder.icon.setImageURI(UriUtils.parseUri(bean.icon));
                holder.name.setText(bean.taskName);
                // Zero and positive amounts get a '+' prefix and the normal colors; negative
                // amounts already carry '-' from the number and use the ff5555 color for both the
                // amount and the name.
                if (bean.coinCount >= 0) {
                    holder.scoreChange.setText("+" + bean.coinCount);
                    holder.scoreChange.setTextColor(getResources().getColor(R.color.ffa632));
                    holder.name.setTextColor(getResources().getColor(R.color.c464646));
                } else {
                    holder.scoreChange.setText("" + bean.coinCount);
                    holder.scoreChange.setTextColor(getResources().getColor(R.color.ff5555));
                    holder.name.setTextColor(getResources().getColor(R.color.ff5555));
                }
                if (bean.isHaveLine) {
                    holder.line.setVisibility(View.VISIBLE);
                } else {
                    holder.line.setVisibility(View.GONE);
                }
                // backgroundType picks the card shape set by setListviewBean; a value outside 1 to
                // 4 leaves the recycled view's background as it was.
                if (bean.backgroundType == 1) {
                    holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_top);
                } else if (bean.backgroundType == 2) {
                    holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_middle);
                } else if (bean.backgroundType == 3) {
                    holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_bottom);
                } else if (bean.backgroundType == 4) {
                    holder.detailLayout.setBackgroundResource(R.drawable.shop_statement_bg_single);
                }

            }
            return convertView;
        }
    }

    /**
     * Rebuilds mUserCoinListLocal from the raw list, grouping consecutive records whose
     * timeFormat3 date string matches, and writes the layout flags onto the shared beans. It is
     * only called after a non-empty page was appended, so the final get never sees an empty list.
     * Dates A, A, B: a1 gets timeline 1/background 1, a2 timeline 2/background 2 with a line; on
     * B, a2 becomes background 3, a divider is added, and b1 gets timeline 3/background 1; the
     * tail pass then gives b1 background 3, then timeline 5/background 4 because a divider
     * precedes it.
     */
    private void setListviewBean(List<UserCoinHistoryBean> mUserCoinListHttp) {
        String lastDate = "";
        UserCoinHistoryBean lastBean = null;
        mUserCoinListLocal.clear();
        // Size of the current day group; decides between the bottom (3) and single (4) shapes when
        // that group closes.
        int count = 0;
        for (int i = 0; i < mUserCoinListHttp.size(); i++) {
            UserCoinHistoryBean bean = mUserCoinListHttp.get(i);
            // lastDate is still empty on this pass, so the new-date branch below does not add this
            // bean a second time.
            if (i == 0) {// 第一条特殊处理
                bean.timelineTpye = 1; // 1 时间轴在最顶端
                bean.backgroundType = 1;// 1 背景图在最顶端
                mUserCoinListLocal.add(bean);
                count++;
            }
            String date = TimeUtils.timeFormat3(bean.date);
            if (lastDate.equals(date)) {
                bean.isHaveLine = true;// 是否展示虚拟动态分割线
                bean.timelineTpye = 2; // 2 时间轴在中间
                bean.backgroundType = 2;// 2 背景图在中间
                mUserCoinListLocal.add(bean);
                count++;
            } else {
                // A day change closes the previous group: its last bean becomes bottom, or single
                // when the group held one item.
                if (!TextUtils.isEmpty(lastDate)) {
                    if (count == 1) {// 一个日期中只有一个item
                        lastBean.backgroundType = 4;// 4背景图单一个
                    } else {
                        lastBean.backgroundType = 3; // 3 背景图在底部
                    }
                    count = 1;
                    // Also single when the previous group's last bean directly follows a divider,
                    // meaning that group has one row.
                    if (mUserCoinListLocal.size() >= 2) {
                        UserCoinHistoryBean lastBean2 = mUserCoinListLocal.get(mUserCoinListLocal.size() - 2);
                        if (lastBean2.isDivider) {
                            lastBean.backgroundType = 4;// 4背景图单一个
                        }
                    }
                    // 设置分割区域
                    UserCoinHistoryBean dividerBean = new UserCoinHistoryBean();
                    dividerBean.isDivider = true;
                    mUserCoinListLocal.add(dividerBean);

                    bean.timelineTpye = 3;// 3 新日期的第一条
                    bean.backgroundType = 1;// 1 背景图在最顶端
                    mUserCoinListLocal.add(bean);
                }
            }
            lastDate = date;
            lastBean = bean;
        }
        // The last row closes its group as a bottom card; the checks below override this for the
        // single-row cases.
        mUserCoinListLocal.get(mUserCoinListLocal.size() - 1).backgroundType = 3;// 处理尾巴

        if (mUserCoinListLocal.size() == 1) { // 处理整个账目页只有一条数据的情况
            // A lone record gets the single timeline and the single background.
            UserCoinHistoryBean lastLocalBean = mUserCoinListLocal.get(0);
            lastLocalBean.timelineTpye = 4;// 单独item 直接显示竖线
            lastLocalBean.backgroundType = 4;
        } else if (mUserCoinListLocal.size() >= 2) {
            UserCoinHistoryBean localBean = mUserCoinListLocal.get(mUserCoinListLocal.size() - 2);
            if (localBean.isDivider) {// 分割区域的下一个一个
                UserCoinHistoryBean lastLocalBean = mUserCoinListLocal.get(mUserCoinListLocal.size() - 1);
                lastLocalBean.timelineTpye = 5;// 处理与分割线相邻的最后一个,不然不到底部
                lastLocalBean.backgroundType = 4;
            }
        }
    }

}
