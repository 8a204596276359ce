/*
 * Shows a calendar from which the user picks a day and returns it to the caller as a result. The
 * launch helpers put the pet id, a preselected time and an action, "health" or "track", into the
 * intent. Each time the picker binds a month view, a per-view listener requests that month's
 * records for the pet, and getDays turns the returned timestamps into day numbers that mark the
 * view. A pick in the grid and the title bar's right button both end in onDayOfMonthSelected,
 * which sets the result and closes the screen.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.andexert.calendarlistview.library.SimpleMonthView;

import callara.client.android.library.controller.HardwareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PetCalendarActivity extends PetstarActivity implements DatePickerController {

    private TitleBar mTitleBar;
    private String mAction;
    private long mPetId;
    /**
     * Evaluated once when the class loads, so the picker's upper bound is the current year at that
     * moment, and it stays so for the life of the process.
     */
    private static final int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private static final int MIN_YEAR = 2016;
    /**
     * The "health" action makes each bound month request getPetHealthStatus. The chosen day comes
     * back to the caller under requestId in the "time" extra.
     */
    public static void launchForHealth(Activity activity, long petId, long selectTimes, int requestId) {
        Intent intent = new Intent(new Intent(activity, PetCalendarActivity.class));
        intent.putExtra("time", selectTimes);
        intent.setAction("health");
        intent.putExtra("petId", petId);
        activity.startActivityForResult(intent, requestId);
    }

    /**
     * Same as launchForHealth, except that the "track" action makes each month request
     * getSportsHistory instead.
     */
    public static void launchForTrack(Activity activity, long petId, long selectTimes, int requestId) {
        Intent intent = new Intent(new Intent(activity, PetCalendarActivity.class));
        intent.putExtra("time", selectTimes);
        intent.setAction("track");
        intent.putExtra("petId", petId);
        activity.startActivityForResult(intent, requestId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_calendar);
        // Read before the date listener is built, because every month bind branches on this
        // action. An action other than the two known ones issues no request.
        mAction = getIntent().getAction();
        DayPickerView dayPickerView = (DayPickerView) findViewById(R.id.pickerView);
        dayPickerView.setController(this);
        // Defaults to 0 when the extra is absent.
        long mSelectTime = getIntent().getLongExtra("time", 0);
        mPetId = getIntent().getLongExtra("petId", 0);
        dayPickerView.setSelectDay(mSelectTime);
        initTitleBar();

        SimpleMonthAdapter.DateListener mDateListener = new SimpleMonthAdapter.DateListener() {

            @Override
            public void onDateViewBind(final SimpleMonthView view, final int year , final int month) {
                Listener<List<Long>> listener = new Listener<List<Long>>() {

                    @Override
                    public void onCacheComplete(Controller controller, List<Long> result, Object... otherResults) {
                        super.onCacheComplete(controller, result, otherResults);
                        // Month views can be rebound to another month, and each bind replaces the
                        // tag with a new listener. A reply whose listener is no longer the tag
                        // belongs to an earlier binding and is dropped, so it never marks days in
                        // the wrong month.
                        if (view.getTag(R.id.pickerView) != this) {
                            return;
                        }
                        view.setHasDataDays(getDays(result, month, year));
                        view.invalidate();
                    }

                    @Override
                    public void onNext(Controller controller, List<Long> result, Object... otherResults) {
                        super.onNext(controller, result, otherResults);
                        if (view.getTag(R.id.pickerView) != this) {
                            return;
                        }
                        view.setHasDataDays(getDays(result, month, year));
                        view.invalidate();
                    }
                };

                // Tagged before the request is issued, so every callback from this request finds
                // itself as the current tag.
                view.setTag(R.id.pickerView, listener);

                // SimpleMonthView months run 0 to 11 and TimeUtils months run 1 to 12, so month 0
                // becomes January 1. The fixed 31-day window overshoots shorter months: February's
                // window reaches into early March, and getDays drops those extra days by checking
                // month and year.
                long start = TimeUtils.getMillsFromDate(year, month + 1, 1);
                // 31 days in milliseconds
                long end = start + 2678400000L;
                // Months that start in the future send no request, so their views keep no marked
                // days.
                if (start < System.currentTimeMillis()) {
                    if ("health".equals(mAction)) {
                        HardwareController.getInstance().getPetHealthStatus(
                                getLoginAccount(),
                                mPetId,
                                start + "," + end,
                                listener);
                    } else if ("track".equals(mAction)) {
                        HardwareController.getInstance().getSportsHistory(
                                getLoginAccount(),
                                mPetId,
                                start + "," + end,
                                listener);
                    }
                }
            }
        };
        dayPickerView.setDateListener(mDateListener);
    }

    /**
     * Keeps the day of month of each timestamp that falls in the given month and year. For
     * example, with month 1 (February), a timestamp on March 2 gives result_month 2 and is
     * skipped. A null list gives an empty list, and duplicate days are added again.
     */
    private List<Integer> getDays(List<Long> result, int month, int year) {
        List<Integer> days = new ArrayList<>();
        if (result != null) {
            for (long dateTime : result) {
                int result_year = TimeUtils.getYear(dateTime);
                //SimpleMonthView month 0~11, TimeUtils 1~12
                int result_month = TimeUtils.getMonth(dateTime) - 1;
                int result_day = TimeUtils.getDay(dateTime);
                if (month == result_month &&  result_year == year) {
                    days.add(result_day);
                }
            }
        }
        return days;
    }
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // The title starts at a fixed "2016年", and onYearChanged rewrites it as the picker
        // scrolls.
        mTitleBar.setTitleView("2016年");
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView("今天");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long todayTime = System.currentTimeMillis();
                // Converts today's month to 0-based before calling, so the "today" button returns
                // today exactly as a grid tap would.
                onDayOfMonthSelected(TimeUtils.getYear(todayTime), TimeUtils.getMonth(todayTime)-1, TimeUtils.getDay(todayTime));
            }
        });
    }

    @Override
    public int getMinYear() {
        return MIN_YEAR;
    }

    @Override
    public int getMaxYear() {
        return MAX_YEAR;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        // Only year, month and day are set, so the returned millis carry the current time of day
        // from getInstance.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        long time = calendar.getTimeInMillis();
        // Reuses the launching intent, so the action and petId go back along with the overwritten
        // "time". The caller must check for result code 1.
        Intent intent = getIntent();
        intent.putExtra("time", time);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onYearChanged(int newYear, int oldYear) {
        mTitleBar.setTitleView(newYear+"年");
    }
}
