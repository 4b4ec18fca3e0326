package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.HashSet;
import java.util.Set;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;

/**
 * Month calendar that starts its weeks on the team's first day of the week, marks working days and
 * absence days with a dot of their own colour, and collapses to a single week.
 */
public class ShiftrCalendarView extends MaterialCalendarView {

    private final DayMarkerDecorator workingDayDecorator;
    private final DayMarkerDecorator absenceDayDecorator;
    private boolean isExpanded = true;

    public ShiftrCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = 3 * getResources().getDisplayMetrics().density;
        workingDayDecorator = new DayMarkerDecorator(radius, ContextCompat.getColor(context, R.color.interactive_color));
        absenceDayDecorator = new DayMarkerDecorator(radius, ContextCompat.getColor(context, R.color.secondary_grey_text));
        addDecorators(workingDayDecorator, absenceDayDecorator);

        state().edit()
                .setFirstDayOfWeek(ShiftrApplication.getWeekStartDay())
                .commit();
    }

    /**
     * @return true while a whole month shows, false while a single week does.
     */
    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        if (expanded != isExpanded) {
            isExpanded = expanded;
            state().edit()
                    .setCalendarDisplayMode(expanded ? CalendarMode.MONTHS : CalendarMode.WEEKS)
                    .commit();
        }
    }

    /**
     * Marks the given days. The sets are copied, so later changes to them show only after the
     * next call.
     */
    public void setDayMarkers(Set<CalendarDay> workingDays, Set<CalendarDay> absenceDays) {
        workingDayDecorator.setDays(workingDays);
        absenceDayDecorator.setDays(absenceDays);
        invalidateDecorators();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        setOnDateChangedListener(listener);
    }

    /**
     * Puts a dot of one colour under each of its days.
     */
    private static class DayMarkerDecorator implements DayViewDecorator {
        private final float radius;
        private final int color;
        private final HashSet<CalendarDay> days = new HashSet<>();

        DayMarkerDecorator(float radius, int color) {
            this.radius = radius;
            this.color = color;
        }

        void setDays(Set<CalendarDay> newDays) {
            days.clear();
            days.addAll(newDays);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return days.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new DotSpan(radius, color));
        }
    }
}
