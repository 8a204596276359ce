// Stand-in for the CalendarListview library: draws one month as a grid of days, marks days with data and reports a tapped day.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SimpleMonthView extends View {
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int SELECTED_COLOR = 0xFFFE6D26;

    private final DatePickerController mController;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mYear;
    private int mMonth;
    private int mSelectedDay;
    private int mFirstWeekDay;
    private int mDays;
    private List<Integer> mHasDataDays = new ArrayList<>();

    SimpleMonthView(Context context, DatePickerController controller) {
        super(context);
        mController = controller;
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setMonth(int year, int month, int selectedDay) {
        mYear = year;
        mMonth = month;
        mSelectedDay = selectedDay;
        mHasDataDays = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        mFirstWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        mDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        requestLayout();
        invalidate();
    }

    /** Days (1 to 31) of this month to mark as having data. */
    public void setHasDataDays(List<Integer> days) {
        mHasDataDays = days;
    }

    private float rowHeight() {
        return 44 * mDensity;
    }

    private int rows() {
        return (mFirstWeekDay + mDays + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (rowHeight() * (rows() + 2)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 7f;
        float row = rowHeight();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(16 * mDensity);
        canvas.drawText(mYear + "年" + (mMonth + 1) + "月", getWidth() / 2f, row * 0.65f, mPaint);
        mPaint.setTextSize(12 * mDensity);
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_DAYS[i], cell * (i + 0.5f), row * 1.6f, mPaint);
        }
        mPaint.setTextSize(14 * mDensity);
        for (int day = 1; day <= mDays; day++) {
            int index = mFirstWeekDay + day - 1;
            float x = cell * (index % 7 + 0.5f);
            float y = row * (index / 7 + 2.5f);
            if (day == mSelectedDay) {
                mPaint.setColor(SELECTED_COLOR);
                canvas.drawCircle(x, y, Math.min(cell, row) * 0.4f, mPaint);
            }
            mPaint.setColor(day == mSelectedDay ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), x, y + 5 * mDensity, mPaint);
            if (mHasDataDays != null && mHasDataDays.contains(day)) {
                mPaint.setColor(day == mSelectedDay ? Color.WHITE : SELECTED_COLOR);
                canvas.drawCircle(x, y + 12 * mDensity, 2 * mDensity, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int column = (int) (event.getX() * 7 / getWidth());
            int line = (int) (event.getY() / rowHeight()) - 2;
            int day = line * 7 + column - mFirstWeekDay + 1;
            if (line >= 0 && day >= 1 && day <= mDays) {
                mController.onDayOfMonthSelected(mYear, mMonth, day);
            }
        }
        return true;
    }
}
