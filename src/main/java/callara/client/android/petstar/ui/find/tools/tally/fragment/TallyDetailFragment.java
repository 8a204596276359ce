/*
 * Shows the user's expense entries as a paged list grouped by day, with a heading that shows the
 * total for the year of the topmost visible row. Pages come from TallyController through a
 * PageDataLoader; mLoadDataListener merges them into mTallyBeans, and getDateTallyList turns that
 * list into rows for the adapter, with a summary row before each day's entries. A delete removes
 * the entry from the list at once and records it in mDeleteTallyBeans, so the day and year totals
 * sent by the server are reduced by the deleted amounts until a fresh first page clears that list.
 * mTallyLoader is created in onViewCreated, and onPostCreate and the scroll and data callbacks all
 * use it.
 */
package callara.client.android.petstar.ui.find.tools.tally.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyListBean;
import callara.client.android.library.controller.TallyController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.find.tools.tally.adapter.TallyListAdapter;
import callara.client.android.uilibrary.drawable.LineDrawable;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.java.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding the list, the loader and the state used to rebuild the grouped rows after each
 * load or delete.
 */
public class TallyDetailFragment extends PetstarFragment {
    private RecyclerView mRecyclerView;
    private TextView     mYearTotal;
    private TextView     mYearTotalTitle;

    private TallyListAdapter         mAdapter;
    private PageDataLoader<TallyListBean> mTallyLoader;
    /**
     * Entries loaded so far, in server order, without summary rows; getDateTallyList always
     * rebuilds the displayed rows from this list.
     */
    private List<TallyBean> mTallyBeans = new ArrayList<>();
    /**
     * Entries deleted since the last fresh first page; their money is subtracted from the server
     * totals in getRealDayTotalFromDelete and getRealYearTotalFromDelete.
     */
    private List<TallyBean> mDeleteTallyBeans = new ArrayList<>();


    public static TallyDetailFragment newInstance() {
        TallyDetailFragment fragment = new TallyDetailFragment();
        return fragment;
    }

    /**
     * Treats the digits as hundredths and inserts the decimal point: empty gives "0.00", "5" gives
     * "0.05", "42" gives "0.42", "12345" gives "123.45".
     */
    public static String getMoneyFormatString(String dayTotalText) {
        return TextUtils.isEmpty(dayTotalText) ? "0.00" : dayTotalText.length() == 1 ? "0.0" + dayTotalText : dayTotalText.length() == 2 ? "0." + dayTotalText : dayTotalText.substring(0, dayTotalText.length() - 2) + "." + dayTotalText.substring(dayTotalText.length() - 2, dayTotalText.length());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_tally_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.tally_list);
        // A linear layout manager is required, because refreshYearTotal casts the manager to
        // LinearLayoutManager to find the first fully visible row.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setBackgroundDrawable(new LineDrawable(getContext()));
        mYearTotal = (TextView) view.findViewById(R.id.tally_year_total);
        mYearTotalTitle = (TextView) view.findViewById(R.id.tally_year_total_title);
        LoadMoreView loadMoreView = new LoadMoreView(getActivity());
        loadMoreView.setVisibility(View.GONE);
        LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        mAdapter = new TallyListAdapter();
        mAdapter.setLoadMoreView(loadMoreView);
        // Header and footer take up the first and last adapter positions, so the code below checks
        // isHeaderPosition and isFooterPosition before calling getItem.
        mAdapter.setHeader(new Object());
        mAdapter.setItems(mTallyBeans);
        mAdapter.setFooter(new Object());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnTallyAdapterListener(new TallyListAdapter.OnTallyAdapterListener() {

            @Override
            public void onClickDelete(TallyBean tallyBean) {
               showDeleteDialog(tallyBean);
            }
        });
        // The last constructor argument depends on whether Wi-Fi is connected; the loader itself
        // drives the paging and the loading and load-more views.
        mTallyLoader = new PageDataLoader<TallyListBean>(mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updates the year heading while scrolling; with flush false, the text changes
                // only when the top row belongs to a different year.
                refreshYearTotal(false);
            }
        }, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<TallyListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                TallyController.getInstance().getTallybookList(getLoginAccount(), needCache, pageSize, pageNum, pageNextNo, listener);
            }

            @Override
            public void loadNextPageData(Listener<TallyListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                // Only the first page may be served from cache; later pages always pass false for
                // needCache.
                TallyController.getInstance().getTallybookList(getLoginAccount(), false, pageSize, pageNum, pageNextNo, listener);

            }
        };
        mTallyLoader.setLoadMoreView(loadMoreView);
        mTallyLoader.setLoadingView(loadingView);
        mTallyLoader.setDelegateLoadListener(mLoadDataListener);
        mTallyLoader.setLoadMoreEnabled(true);
    }

    /**
     * Receives the results of every page request and rebuilds the rows; cache and first-page
     * results replace the lists, later pages append to them.
     */
    private Listener<TallyListBean> mLoadDataListener = new Listener<TallyListBean>() {

        @Override
        public void onStart(Controller controller) {
            super.onStart(controller);
        }

        @Override
        public void onCacheComplete(Controller controller, final TallyListBean result, Object... otherResults) {
            super.onCacheComplete(controller, result, otherResults);
            // A cached result replaces everything, including the delete record, because its totals
            // are used as they are.
            mTallyBeans.clear();
            mDeleteTallyBeans.clear();
            // The first entry sets the heading year and total before the rows are rebuilt.
            if (result.tallybooks != null && !result.tallybooks.isEmpty()) {
                mTallyBeans.addAll(result.tallybooks);
                TallyBean firstTally = mTallyBeans.get(0);
                refreshYearTotal(firstTally, true);
            }
            mAdapter.setItems(getDateTallyList(mTallyBeans));
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCacheFail(Controller controller) {
            super.onCacheFail(controller);
        }

        @Override
        public void onNext(Controller controller, final TallyListBean result, Object... otherResults) {
            super.onNext(controller, result, otherResults);
            if (result != null) {
                // A fresh first page replaces the list and clears the delete record; a later page
                // only appends.
                if (mTallyLoader.isLoadFirst()) {
                    mTallyBeans.clear();
                    mDeleteTallyBeans.clear();
                }
                if (result.tallybooks != null && !result.tallybooks.isEmpty()) {
                    mTallyBeans.addAll(result.tallybooks);
                }
                if (mTallyLoader.isLoadFirst() && mTallyBeans.size() > 0) {
                    TallyBean firstTally = mTallyBeans.get(0);
                    refreshYearTotal(firstTally, true);
                }
                // Load-more stays on only while the last page was not empty and fewer entries are
                // held than result.count; for example, 40 of 55 keeps it on, and an empty page
                // turns it off.
                if ((result.tallybooks != null && !result.tallybooks.isEmpty() && mTallyBeans.size() < result.count)) {
                    mTallyLoader.setLoadMoreEnabled(true);
                } else {
                    mTallyLoader.setLoadMoreEnabled(false);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // Runs after cached and network results alike; an empty list shows the empty-state
            // prompt instead of rebuilding the rows.
            if (mTallyBeans.isEmpty()) {
                mTallyLoader.setNoDataVisible("您还没有开始记账哦，点击右上角新建账单吧");
            } else {
                mAdapter.setItems(getDateTallyList(mTallyBeans));
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            super.onError(controller, error);
            // With nothing to show, the loader shows its failure state; if rows are already shown
            // they stay, and the error is shown as a toast.
            if (mTallyBeans.isEmpty()) {
                mTallyLoader.setLoadFail();
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }
    };

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The first load may use cached data.
        loadFirstPageData(true);
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mTallyLoader.loadFirstPageData(isNeedCache);
    }


    /**
     * Shows a one-item dialog; choosing the item removes the entry locally first and then sends
     * the delete request, and on failure only a toast is shown.
     */
    public void showDeleteDialog(final TallyBean tallyBean) {
        new MaterialDialog.Builder(getActivity())
                .items("删除")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        deleteTally(tallyBean);
                        TallyController.getInstance().delTally(getLoginAccount(), tallyBean, new Listener<Boolean>() {
                            @Override
                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    }
                })
                .show();
    }

    private void deleteTally(final TallyBean tallyBean) {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (!mAdapter.isFooterPosition(i) && !mAdapter.isHeaderPosition(i)) {
                TallyBean item = mAdapter.getItem(i);
                if (item.tallybookId == tallyBean.tallybookId) {
                    int deletePosition = i;
                    if (mAdapter.getItem(deletePosition - 1).isTotal() && !mAdapter.isFooterPosition
                            (deletePosition + 1) && mAdapter.getItem(deletePosition + 1).isTotal()) {
                    }
                    break;
                } else if (item.isTotal()) {
                }
            }
        }
        // Only the first entry with the matching id is moved; the loop breaks straight after
        // remove, so iteration never continues over the changed list.
        for (TallyBean item : mTallyBeans) {
            if (item.tallybookId == tallyBean.tallybookId) {
                mTallyBeans.remove(item);
                mDeleteTallyBeans.add(item);
                break;
            }
        }
        mAdapter.setItems(getDateTallyList(mTallyBeans));
        mAdapter.notifyDataSetChanged();
        // Flush forces the heading to be rewritten, so the deleted amount is taken off the year
        // total even when the year stays the same.
        refreshYearTotal(true);
    }


    /**
     * Scratch state for getDateTallyList: the time of the previous day group, its year, and the
     * last non-zero year and day totals.
     */
    long mLastTimeMills = 0l;
    long mLastYear = 2016;
    long mLastYearTotal = 0;
    /**
     * mLastYearTotal and mLastDayTotal are not reset at the start of getDateTallyList, so values
     * from the previous call can fill zero totals in the next one.
     */
    long mLastDayTotal = 0;

    /**
     * Expects entries of the same day to be next to each other, since each entry is compared only
     * with the previous group's time. Entries after the first of a day take zero totals from that
     * day's first entry. The summary rows are then put into a copy of the list.
     */
    public List<TallyBean> getDateTallyList(List<TallyBean> data) {
        // Zero time makes the first entry start a new group; mLastYear starts at the current year,
        // so the first group shows its year only when it is from an earlier or later year.
        mLastTimeMills = 0l;
        mLastYear = TimeUtils.getYear(System.currentTimeMillis());
        List<TallyBean> newData = new ArrayList<>(data);
        List<TallyBean> dateData = new ArrayList<>();
        for (int index = 0; index < data.size(); index++) {
            TallyBean tallyBean = data.get(index);
            if (!DateUtils.isSameDay(mLastTimeMills, tallyBean.createTime)) {
                // createDateTallyBean runs before mLastYear is updated, so it compares this day's
                // year with the previous group's year.
                TallyBean dateBean = createDateTallyBean(index, tallyBean);
                dateData.add(dateBean);
                mLastTimeMills = tallyBean.createTime;
                mLastYear = TimeUtils.getYear(mLastTimeMills);
                if (tallyBean.dayTotal != 0) {
                    mLastDayTotal = tallyBean.dayTotal;
                }
                if (tallyBean.yearTotal != 0) {
                    mLastYearTotal = tallyBean.yearTotal;
                } else {
                    tallyBean.yearTotal = mLastYearTotal;
                }
                // The summary row takes the year total after it has been filled in, not the
                // entry's raw value.
                dateBean.yearTotal = mLastYearTotal;
            } else {
                if (tallyBean.dayTotal == 0) {
                    tallyBean.dayTotal = mLastDayTotal;
                }

                if (tallyBean.yearTotal == 0) {
                    tallyBean.yearTotal = mLastYearTotal;
                }
            }
        }
        if (dateData.size() > 0) {
            // Rows are inserted from the last to the first so that earlier indexes do not shift:
            // for A, B on one day and C on the next, headers at 0 and 2 give [A,B,H2,C] and then
            // [H1,A,B,H2,C].
            for (int i = dateData.size() - 1; i >= 0; i--) {
                TallyBean dateBean = dateData.get(i);
                newData.add(dateBean.index, dateBean);
            }
        }
        return newData;
    }

    /**
     * Used when there is no row to read: the current year and a zero total.
     */
    private void refreshYearTotalDefault() {
        int tallyYear = TimeUtils.getYear(System.currentTimeMillis());
        mYearTotalTitle.setTag(tallyYear);
        mYearTotalTitle.setText(String.valueOf(tallyYear) + "总支出");
        mYearTotal.setText("0.00");
    }

    /**
     * Reads the first fully visible row, or the row after it when that is the header. A summary
     * row works here too, since it carries its day's year total. The view's tag holds the year now
     * shown, so scroll events that stay in the same year change nothing.
     */
    private void refreshYearTotal(boolean flush) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        TallyBean tallyBean = null;
        if (!mAdapter.isHeaderPosition(firstPosition)) {
            tallyBean = mAdapter.getItem(firstPosition);
        } else if (!mAdapter.isFooterPosition(firstPosition + 1)) {
            tallyBean = mAdapter.getItem(firstPosition + 1);
        }
        // Stays null when the first visible position is the header and the next one is the footer,
        // which means there are no rows.
        if (tallyBean == null) {
            refreshYearTotalDefault();
            if (flush) {
                mTallyLoader.setNoDataVisible("暂时没有数据哦");
            }
        } else {
            Object tag = mYearTotalTitle.getTag();
            int tallyYear = TimeUtils.getYear(tallyBean.createTime);
            // The tag is an Integer set above, so the cast unboxes it for the year comparison.
            if (tag == null || flush || (int) tag != tallyYear) {
                mYearTotalTitle.setTag(tallyYear);
                mYearTotalTitle.setText(String.valueOf(tallyYear) + "总支出");
                String dayTotalText = String.valueOf(getRealYearTotalFromDelete(tallyBean));
                mYearTotal.setText(getMoneyFormatString(dayTotalText));
            }
        }
    }

    /**
     * Same heading update as above, but for a given entry instead of the top visible row; used
     * with the first entry of a fresh load.
     */
    private void refreshYearTotal(TallyBean tallyBean, boolean flush) {
        Object tag = mYearTotalTitle.getTag();
        int tallyYear = TimeUtils.getYear(tallyBean.createTime);
        if (tag == null || flush || (int) tag != tallyYear) {
            mYearTotalTitle.setTag(tallyYear);
            mYearTotalTitle.setText(String.valueOf(tallyYear) + "总支出");
            String dayTotalText = String.valueOf(getRealYearTotalFromDelete(tallyBean));
            mYearTotal.setText(getMoneyFormatString(dayTotalText));
        }
    }

    /**
     * Subtracts the money of deleted entries from the same day; for example, a dayTotal of 5000
     * with a deleted 1200 gives 3800, shown as "38.00".
     */
    private long getRealDayTotalFromDelete(TallyBean tallyBean) {
        long dayTotal = tallyBean.dayTotal;
        for (TallyBean item : mDeleteTallyBeans) {
            if (DateUtils.isSameDay(tallyBean.createTime, item.createTime)) {
                dayTotal -= item.money;
            }
        }
        return dayTotal;
    }

    /**
     * Same as the day version, but counts deleted entries from the same year.
     */
    private long getRealYearTotalFromDelete(TallyBean tallyBean) {
        long yearTotal = tallyBean.yearTotal;
        for (TallyBean item : mDeleteTallyBeans) {
            if (DateUtils.isSameYear(tallyBean.createTime, item.createTime)) {
                yearTotal -= item.money;
            }
        }
        return yearTotal;
    }

    private TallyBean createDateTallyBean(int index, TallyBean tallyBean) {
        TallyBean dateBean = new TallyBean();
        // The label and dayTotal both use the day total reduced by deletions, so a rebuild after a
        // delete shows the lower sum.
        dateBean.name = "总计 ¥" + getMoneyFormatString(String.valueOf(getRealDayTotalFromDelete(tallyBean)));
        dateBean.yearTotal = tallyBean.yearTotal;
        dateBean.dayTotal = getRealDayTotalFromDelete(tallyBean);
        dateBean.createTime = tallyBean.createTime;
        // Type 1 marks this as a day summary row rather than an entry; index is its position in
        // the original list, used when inserting it.
        dateBean.type = 1;
        dateBean.index = index;
        dateBean.isDisplayYear = TimeUtils.getYear(tallyBean.createTime) != mLastYear;
        return dateBean;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 0 with RESULT_OK reloads the first page, bypassing the cache.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            loadFirstPageData(false);
        }
    }

}
