package ols.microsoft.com.shiftr.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

/**
 * Covers the screen with a calendar and, under it, the shifts of the chosen day to pick from. The
 * rows' own click listeners do the picking; the screen hides the picker afterwards. It starts
 * hidden.
 */
public class CalendarShiftPickerView extends LinearLayout {

    private final ShiftrCalendarView calendarView;
    private final RecyclerView shiftsRecyclerView;
    private final TextView emptyView;
    private ShiftListAdapter adapter;
    private boolean showDayMarkers;
    private final Set<CalendarDay> workingDays = new HashSet<>();
    private final Set<CalendarDay> absenceDays = new HashSet<>();

    public CalendarShiftPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_calendar_shift_picker, this, true);

        calendarView = (ShiftrCalendarView) findViewById(R.id.calendar_shift_picker_calendar);
        shiftsRecyclerView = (RecyclerView) findViewById(R.id.calendar_shift_picker_list);
        emptyView = (TextView) findViewById(R.id.calendar_shift_picker_empty);
        shiftsRecyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.list_divider));

        calendarView.setOnDateSelectedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                showShiftsOn(date);
            }
        });

        setVisibility(View.GONE);
    }

    /**
     * Opens the picker on the given day, or on today when it is null.
     *
     * @param adapter the shifts to pick from; it is filtered to the chosen day.
     * @param showDayMarkers whether to mark the days set by setDayMarkers.
     * @param expanded whether the calendar opens on the whole month rather than one week.
     * @param emptyText shown when the chosen day has no shifts.
     */
    public void show(Activity activity, ShiftListAdapter adapter, Date selectedDate, boolean showDayMarkers, boolean expanded, String emptyText) {
        this.adapter = adapter;
        this.showDayMarkers = showDayMarkers;
        shiftsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        shiftsRecyclerView.setAdapter(adapter);
        emptyView.setText(emptyText);

        Date date = selectedDate != null ? selectedDate : new Date();
        calendarView.setExpanded(expanded);
        calendarView.setCurrentDate(date);
        calendarView.setSelectedDate(date);
        showDayMarkers();
        showShiftsOn(CalendarDay.from(date));

        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setDayMarkers(Set<CalendarDay> workingDays, Set<CalendarDay> absenceDays) {
        this.workingDays.clear();
        this.workingDays.addAll(workingDays);
        this.absenceDays.clear();
        this.absenceDays.addAll(absenceDays);
        showDayMarkers();
    }

    public void setOnMonthChangeListener(OnMonthChangedListener listener) {
        calendarView.setOnMonthChangedListener(listener);
    }

    private void showDayMarkers() {
        if (showDayMarkers) {
            calendarView.setDayMarkers(workingDays, absenceDays);
        } else {
            calendarView.setDayMarkers(new HashSet<CalendarDay>(), new HashSet<CalendarDay>());
        }
    }

    private void showShiftsOn(CalendarDay day) {
        if (adapter == null) {
            return;
        }

        adapter.filterByDate(day.getDate());
        emptyView.setVisibility(adapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
    }
}
