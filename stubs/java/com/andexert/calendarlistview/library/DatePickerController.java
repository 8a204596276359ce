// Stand-in for the CalendarListview library: the year range of a DayPickerView and what it reports.
package com.andexert.calendarlistview.library;

public interface DatePickerController {
    int getMinYear();

    int getMaxYear();

    /** month is 0 to 11. */
    void onDayOfMonthSelected(int year, int month, int day);

    void onYearChanged(int newYear, int oldYear);
}
