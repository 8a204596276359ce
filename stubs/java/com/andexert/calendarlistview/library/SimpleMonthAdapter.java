// Stand-in for the CalendarListview library: one SimpleMonthView per month of the controller's years.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Calendar;

public class SimpleMonthAdapter extends BaseAdapter {
    private final Context mContext;
    private final DatePickerController mController;
    private Calendar mSelectedDay;
    private DateListener mDateListener;

    public interface DateListener {
        /** Called whenever view starts showing the month (0 to 11) of year. */
        void onDateViewBind(SimpleMonthView view, int year, int month);
    }

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        mContext = context;
        mController = controller;
    }

    void setSelectedDay(Calendar day) {
        mSelectedDay = day;
        notifyDataSetChanged();
    }

    void setDateListener(DateListener listener) {
        mDateListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mController.getMaxYear() - mController.getMinYear() + 1) * 12;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleMonthView view = convertView == null ? new SimpleMonthView(mContext, mController) : (SimpleMonthView) convertView;
        int year = mController.getMinYear() + position / 12;
        int month = position % 12;
        int selected = mSelectedDay != null && mSelectedDay.get(Calendar.YEAR) == year
                && mSelectedDay.get(Calendar.MONTH) == month ? mSelectedDay.get(Calendar.DAY_OF_MONTH) : 0;
        view.setMonth(year, month, selected);
        if (mDateListener != null) {
            mDateListener.onDateViewBind(view, year, month);
        }
        return view;
    }
}
