package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import ols.microsoft.com.shiftr.R;

/**
 * Covers the screen with a calendar for choosing a range of days, and a Done button. Each tapped
 * day sets either the start or the end of the range; the range shows as selected days. It starts
 * hidden.
 */
public class CalendarDateRangePickerView extends LinearLayout {

    public interface OnDoneClickListener {
        void onDoneClick();
    }

    private final ShiftrCalendarView calendarView;
    private CalendarDay selectedStartDate;
    private CalendarDay selectedEndDate;
    private boolean editingStartDate = true;
    private boolean switchBetweenStartAndEndDate;
    private OnDoneClickListener onDoneClickListener;

    public CalendarDateRangePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_calendar_date_range_picker, this, true);

        calendarView = (ShiftrCalendarView) findViewById(R.id.calendar_date_range_picker_calendar);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        calendarView.setOnDateSelectedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                onDayTapped(date);
            }
        });

        findViewById(R.id.calendar_date_range_picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDoneClickListener != null) {
                    onDoneClickListener.onDoneClick();
                }
            }
        });

        setVisibility(View.GONE);
    }

    /**
     * Opens the calendar on the month of the given date.
     *
     * @param editStartDate whether the next tapped day sets the start rather than the end.
     */
    public void showForDate(Date date, boolean editStartDate) {
        editingStartDate = editStartDate;
        calendarView.setCurrentDate(date);
        setVisibility(View.VISIBLE);
    }

    /**
     * @param switchBetweenStartAndEndDate whether each tapped day hands the next tap to the other
     *                                     end of the range, so that two taps choose a start and
     *                                     an end. Otherwise every tap sets the same end.
     */
    public void setSwitchBetweenStartAndEndDate(boolean switchBetweenStartAndEndDate) {
        this.switchBetweenStartAndEndDate = switchBetweenStartAndEndDate;
    }

    public void setOnDoneClickListener(OnDoneClickListener listener) {
        this.onDoneClickListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangedListener listener) {
        calendarView.setOnMonthChangedListener(listener);
    }

    /**
     * @return the first day of the range, or null.
     */
    public Date getSelectedStartDate() {
        return selectedStartDate == null ? null : selectedStartDate.getDate();
    }

    /**
     * @return the last day of the range, or null when only a start is chosen.
     */
    public Date getSelectedEndDate() {
        return selectedEndDate == null ? null : selectedEndDate.getDate();
    }

    public void hideCalendar() {
        setVisibility(View.GONE);
    }

    /**
     * Marks the working and absence days. The range is taken from the given dates only on a forced
     * refresh, so a refresh of the markers keeps the days being chosen.
     */
    public void updateRange(Date startDate, Date endDate, Set<CalendarDay> workingDays, Set<CalendarDay> absenceDays, boolean forceRefresh) {
        calendarView.setDayMarkers(workingDays, absenceDays);

        if (forceRefresh) {
            selectedStartDate = startDate == null ? null : CalendarDay.from(startDate);
            selectedEndDate = endDate == null ? null : CalendarDay.from(endDate);
            showRange();
        }
    }

    /**
     * The range rule. While the start is being chosen, or when the tapped day lies before the
     * start, the day becomes the start and an end before it is dropped; otherwise the day becomes
     * the end.
     */
    void onDayTapped(CalendarDay day) {
        if (editingStartDate || selectedStartDate == null || day.isBefore(selectedStartDate)) {
            selectedStartDate = day;
            if (selectedEndDate != null && selectedEndDate.isBefore(day)) {
                selectedEndDate = null;
            }
            if (switchBetweenStartAndEndDate) {
                editingStartDate = false;
            }
        } else {
            selectedEndDate = day;
            if (switchBetweenStartAndEndDate) {
                editingStartDate = true;
            }
        }

        showRange();
    }

    private void showRange() {
        calendarView.clearSelection();
        if (selectedStartDate == null) {
            return;
        }

        CalendarDay lastDay = selectedEndDate != null ? selectedEndDate : selectedStartDate;
        Calendar calendar = Calendar.getInstance();
        selectedStartDate.copyTo(calendar);
        CalendarDay day = selectedStartDate;
        while (!day.isAfter(lastDay)) {
            calendarView.setDateSelected(day, true);
            calendar.add(Calendar.DATE, 1);
            day = CalendarDay.from(calendar);
        }
    }
}
