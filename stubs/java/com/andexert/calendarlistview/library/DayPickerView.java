// Stand-in for the CalendarListview library: a vertical list of months from the controller's first to its last year.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Calendar;

public class DayPickerView extends ListView {
    private DatePickerController mController;
    private SimpleMonthAdapter mAdapter;
    private int mYear;

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mController != null && totalItemCount > 0) {
                    int year = mController.getMinYear() + firstVisibleItem / 12;
                    if (year != mYear) {
                        int oldYear = mYear;
                        mYear = year;
                        mController.onYearChanged(year, oldYear);
                    }
                }
            }
        });
    }

    public void setController(DatePickerController controller) {
        mController = controller;
        mYear = controller.getMinYear();
        mAdapter = new SimpleMonthAdapter(getContext(), controller);
        setAdapter(mAdapter);
    }

    /** Marks the day of the given millis and scrolls to its month when it is in range. */
    public void setSelectDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        mAdapter.setSelectedDay(calendar);
        final int position = (calendar.get(Calendar.YEAR) - mController.getMinYear()) * 12 + calendar.get(Calendar.MONTH);
        if (position >= 0 && position < mAdapter.getCount()) {
            // once shown: a change of the adapter before the first layout would drop the selection
            post(new Runnable() {
                @Override
                public void run() {
                    setSelection(position);
                }
            });
        }
    }

    public void setDateListener(SimpleMonthAdapter.DateListener listener) {
        mAdapter.setDateListener(listener);
    }
}
