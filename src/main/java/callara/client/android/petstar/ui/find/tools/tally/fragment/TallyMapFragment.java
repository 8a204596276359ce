/*
 * Shows a month-by-month summary of tally reports as a single list. onViewCreated builds the list,
 * its adapter, the header and the month picker, and onPostCreate then subscribes to the common
 * event bus and loads the current month. loadData asks TallyController for that month's report
 * list, and every result, cached or fresh, goes through calculatePercent before it reaches the
 * adapter. The month on screen is held in mCurrentYear, mCurrentMonth and mCurrentTimeMills, which
 * the month picker, onActivityResult and the delete event rewrite or read before reloading.
 */
package callara.client.android.petstar.ui.find.tools.tally.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.bean.TallyBean;
import callara.client.android.library.bean.TallyReportBean;
import callara.client.android.library.bean.TallyReportListBean;
import callara.client.android.library.controller.TallyController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.tally.TallyDeleteEvent;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.tools.tally.adapter.TallyMapAdapter;
import callara.client.android.petstar.ui.publicview.ChoiceMonthWindow;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FixedRecyclerView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;

import yourpet.client.android.corelibrary.EventBusUtil;

public class TallyMapFragment extends PetstarFragment {

    /**
     * Holds the root view from onCreateView after the cast in onViewCreated, and also anchors the
     * month picker window.
     */
    private RecyclerView mRecyclerView;
    private TallyMapAdapter mAdapter;

    /**
     * Year and month on screen; mCurrentTimeMills is day 1 of that month as computed by TimeUtils,
     * and the three are always updated together before a reload.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private long mCurrentTimeMills;

    public static TallyMapFragment newInstance() {
        TallyMapFragment tallyMapFragment = new TallyMapFragment();
        return tallyMapFragment;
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
        // The list is the whole layout, and onViewCreated relies on that by casting the root view
        // to RecyclerView.
        return new FixedRecyclerView(getContext());
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Undone in onRelease; while registered, onEventMainThread receives TallyDeleteEvent.
        EventBusUtil.getInstance().getCommonEventBus().register(this);

        long currentTimeMills = System.currentTimeMillis();
        mCurrentYear = TimeUtils.getYear(currentTimeMills);
        mCurrentMonth = TimeUtils.getMonth(currentTimeMills);
        // Any moment inside a month maps to the same day-1 time, so reloads for one month always
        // pass the same value.
        mCurrentTimeMills = TimeUtils.getMillsFromDate(mCurrentYear, mCurrentMonth, 1);
        // Uses mAdapter, so onViewCreated must have run first to create it.
        mAdapter.setDateText(mCurrentYear, mCurrentMonth);
        loadData(mCurrentTimeMills);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void loadData(long time) {

        // onCacheComplete and onNext are handled the same way, so whichever result arrives
        // replaces both the list and the total.
        TallyController.getInstance().summaryReport(getLoginAccount(),
                true, time, new Listener<TallyReportListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        super.onCacheFail(controller);
                    }

                    @Override
                    public void onCacheComplete(Controller controller, TallyReportListBean result, Object... args) {
                        calculatePercent(result);
                        mAdapter.setData(result.reports);
                    }

                    @Override
                    public void onNext(Controller controller, TallyReportListBean result, Object... args) {
                        calculatePercent(result);
                        mAdapter.setData(result.reports);
                    }

                    @Override
                    public void onError(Controller controller, ClientException exception) {
                        super.onError(controller, exception);
                        // On failure the list already shown stays in place and only the error
                        // detail appears as a toast.
                        ToastUtils.show(getContext(), exception.getDetail());
                    }
                });
    }

    /**
     * Adds every report's money into a long, shows that sum as the total, then stores each
     * report's share of it in percent. For example, reports of 30 and 70 give a total of 100 and
     * percents 0.3 and 0.7. A null or empty list only sets the total to 0 and touches no report.
     * It runs before setData, so the adapter receives the percents already filled in.
     */
    public void calculatePercent(TallyReportListBean result) {
        long money = 0;

        if (result.reports != null && result.reports.size() != 0) {
            for (TallyReportBean tallyReportBean : result.reports) {
                money += tallyReportBean.money;
            }
            mAdapter.setTotalText(money);
            for (TallyReportBean tallyReportBean : result.reports) {
                // Multiplying by 1.0f makes the division floating-point, so shares smaller than
                // the total survive as fractions.
                tallyReportBean.percent = tallyReportBean.money * 1.0f / money;
            }
        } else {
            mAdapter.setTotalText(0L);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This cast holds only because onCreateView returns a RecyclerView subclass.
        mRecyclerView = (RecyclerView) view;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new TallyMapAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Tapping the date row opens a month picker anchored on the list and preset to the month
        // on screen.
        mAdapter.setOnDateSelectListener(new TallyMapAdapter.OnDateSelectListener() {
            @Override
            public void onDateSelect() {
                ChoiceMonthWindow choiceDayWindow = new ChoiceMonthWindow(getActivity(),
                        "不能选择未来时间", 2100, 1970);
                choiceDayWindow.setOnChoiceMonthListener(new ChoiceMonthWindow.OnChoiceMonthListener() {
                    @Override
                    public void onChoice(ChoiceMonthWindow window, int year, int month) {
                        mCurrentYear = year;
                        mCurrentMonth = month;
                        // Math.max keeps the stored time at least 1, so a zero or negative value
                        // from TimeUtils is never passed to loadData.
                        mCurrentTimeMills = Math.max(1, TimeUtils.getMillsFromDate(mCurrentYear, mCurrentMonth, 1));
                        loadData(mCurrentTimeMills);
                        mAdapter.setDateText(mCurrentYear, mCurrentMonth);
                    }
                });
                choiceDayWindow.show(mRecyclerView, mCurrentYear, mCurrentMonth);
            }
        });
        // The list is passed as parent only for layout params and the header is not attached, so
        // placing it is left to the adapter.
        mAdapter.setHeadViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.fragment_tally_map_head, mRecyclerView, false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0 with RESULT_OK is handled; any other result leaves the month on
        // screen unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            TallyBean tallyBean = (TallyBean) intent.getSerializableExtra("tallyBean");
            if (tallyBean != null) {
                // Moves the screen to the month of the returned entry's createTime, so that
                // entry's month is what gets reloaded.
                mCurrentYear = TimeUtils.getYear(tallyBean.createTime);
                mCurrentMonth = TimeUtils.getMonth(tallyBean.createTime);
                mCurrentTimeMills = Math.max(1, TimeUtils.getMillsFromDate(mCurrentYear, mCurrentMonth, 1));
                mAdapter.setDateText(mCurrentYear, mCurrentMonth);
                loadData(mCurrentTimeMills);
            }
        }
    }

    /**
     * Reloads only when the deleted entry's createTime falls in the month on screen; deletions in
     * other months are ignored.
     */
    public void onEventMainThread(TallyDeleteEvent event) {
        int year = TimeUtils.getYear(event.tallyBean.createTime);
        int month = TimeUtils.getMonth(event.tallyBean.createTime);
        if (mCurrentYear == year && mCurrentMonth == month) {
            loadData(mCurrentTimeMills);
        }
    }
}
