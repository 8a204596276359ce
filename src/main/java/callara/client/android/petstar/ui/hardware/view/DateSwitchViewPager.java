package callara.client.android.petstar.ui.hardware.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages of weeks up to the current one; a tap on a past day selects it. Each page asks its listener
 * for the days of its week that have data and marks them.
 */
public class DateSwitchViewPager extends ViewPager {

    private static final int WEEKS = 104;
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    public interface DateListener {
        void onDateSelect(long timeMills);

        void onViewInstantiate(SimpleCalendarPageHolder holder, long startTimeMills, long endTimeMills);
    }

    private DateListener mDateListener;
    private long mSelectTime;
    private final List<SimpleCalendarPageHolder> mHolders = new ArrayList<>();

    public DateSwitchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectTime = dayStart(System.currentTimeMillis());
        reInit();
    }

    public void setOnDateSelectListener(DateListener listener) {
        mDateListener = listener;
    }

    /** Marks the day of timeMills as selected and shows its week. */
    public void refreshSelect(long timeMills) {
        mSelectTime = dayStart(timeMills);
        for (SimpleCalendarPageHolder holder : mHolders) {
            holder.refresh();
        }
        setCurrentItem(pageOf(mSelectTime), false);
    }

    /** Rebuilds the pages, so each asks for its data again. */
    public void reInit() {
        mHolders.clear();
        setAdapter(new WeekAdapter());
        setCurrentItem(pageOf(mSelectTime), false);
    }

    private static long dayStart(long timeMills) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMills);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long addDays(long timeMills, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMills);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static long weekStart(long timeMills) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart(timeMills));
        return addDays(c.getTimeInMillis(), Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
    }

    private static long pageStart(int position) {
        return addDays(weekStart(System.currentTimeMillis()), -7 * (WEEKS - 1 - position));
    }

    private static int pageOf(long timeMills) {
        long thisWeek = weekStart(System.currentTimeMillis());
        int weeks = (int) Math.round((thisWeek - weekStart(timeMills)) / (7 * 86400000.0));
        return Math.max(0, Math.min(WEEKS - 1, WEEKS - 1 - weeks));
    }

    public class SimpleCalendarPageHolder {
        final LinearLayout mView;
        final long mStart;
        final TextView[] mDays = new TextView[7];
        final Set<Long> mHasDataDays = new HashSet<>();

        SimpleCalendarPageHolder(Context context, long start) {
            mStart = start;
            mView = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                final long day = addDays(start, i);
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (day <= System.currentTimeMillis()) {
                            refreshSelect(day);
                            if (mDateListener != null) {
                                mDateListener.onDateSelect(day);
                            }
                        }
                    }
                });
                mView.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                mDays[i] = text;
            }
            refresh();
        }

        /** result: times of the days that have data. */
        public void bindData(List<Long> result) {
            mHasDataDays.clear();
            if (result != null) {
                for (Long time : result) {
                    mHasDataDays.add(dayStart(time));
                }
            }
            refresh();
        }

        void refresh() {
            long now = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            for (int i = 0; i < 7; i++) {
                long day = addDays(mStart, i);
                c.setTimeInMillis(day);
                TextView text = mDays[i];
                text.setText(WEEK_DAYS[i] + "\n" + c.get(Calendar.DAY_OF_MONTH));
                if (day == mSelectTime) {
                    GradientDrawable selected = new GradientDrawable();
                    selected.setShape(GradientDrawable.OVAL);
                    selected.setColor(0xFF5788FF);
                    text.setBackgroundDrawable(selected);
                    text.setTextColor(0xFFFFFFFF);
                } else {
                    text.setBackgroundDrawable(null);
                    text.setTextColor(day > now ? 0xFFCCCCCC : mHasDataDays.contains(day) ? 0xFF5788FF : 0xFF464646);
                }
            }
        }
    }

    private class WeekAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return WEEKS;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((SimpleCalendarPageHolder) object).mView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            long start = pageStart(position);
            SimpleCalendarPageHolder holder = new SimpleCalendarPageHolder(getContext(), start);
            container.addView(holder.mView);
            mHolders.add(holder);
            if (mDateListener != null) {
                mDateListener.onViewInstantiate(holder, start, addDays(start, 7) - 1);
            }
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            SimpleCalendarPageHolder holder = (SimpleCalendarPageHolder) object;
            container.removeView(holder.mView);
            mHolders.remove(holder);
        }
    }
}
