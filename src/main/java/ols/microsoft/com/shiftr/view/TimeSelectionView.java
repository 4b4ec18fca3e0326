package ols.microsoft.com.shiftr.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * A date, a time of day and an all-day check box. The date is chosen elsewhere (the screen opens
 * its calendar from the date's click listener and hands the day back through setDate); the time
 * comes from a time picker dialog and is hidden for an all-day selection. Every change is reported
 * to the listener.
 */
public class TimeSelectionView extends LinearLayout {

    public interface OnSelectionUpdatedListener {
        void onSelectionUpdated(Date selectedDateTime, boolean allDaySelected);
    }

    private final TextView dateView;
    private final TextView timeView;
    private final View allDayView;
    private final TextView allDayCheckboxView;
    private Date selectedDateTime;
    private boolean allDaySelected;
    private OnSelectionUpdatedListener listener;

    public TimeSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_time_selection, this, true);

        dateView = (TextView) findViewById(R.id.time_selection_date);
        timeView = (TextView) findViewById(R.id.time_selection_time);
        allDayView = findViewById(R.id.time_selection_all_day);
        allDayCheckboxView = (TextView) findViewById(R.id.time_selection_all_day_checkbox);

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        allDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllDaySelection(!allDaySelected);
            }
        });

        showSelection();
    }

    public void setOnSelectionUpdatedListener(OnSelectionUpdatedListener listener) {
        this.listener = listener;
    }

    public void setOnSelectDateClicked(View.OnClickListener listener) {
        dateView.setOnClickListener(listener);
    }

    /**
     * A disabled view is dimmed and takes no taps.
     */
    public void setSelectionEnabled(boolean enabled) {
        dateView.setEnabled(enabled);
        timeView.setEnabled(enabled);
        allDayView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * @return the chosen date and time, or null before a date is chosen.
     */
    public Date getSelectedDateTime() {
        return selectedDateTime;
    }

    /**
     * Returns the chosen date and time, first choosing the current hour when there is none.
     */
    public Date getOrSelectDateTime() {
        if (selectedDateTime == null) {
            selectedDateTime = currentHour();
            onSelectionChanged();
        }
        return selectedDateTime;
    }

    public boolean getAllDaySelected() {
        return allDaySelected;
    }

    public void setAllDaySelection(boolean allDaySelected) {
        this.allDaySelected = allDaySelected;
        onSelectionChanged();
    }

    /**
     * Moves the selection to the day of the given date, keeping the chosen time of day (or the
     * current hour when none was chosen). A null date clears the selection.
     */
    public void setDate(Date date) {
        if (date == null) {
            selectedDateTime = null;
        } else {
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            Calendar dateTime = Calendar.getInstance();
            dateTime.setTime(selectedDateTime != null ? selectedDateTime : currentHour());
            dateTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            selectedDateTime = dateTime.getTime();
        }
        onSelectionChanged();
    }

    public void setDateAndAllDay(Date dateTime, boolean allDaySelected) {
        this.selectedDateTime = dateTime;
        this.allDaySelected = allDaySelected;
        onSelectionChanged();
    }

    private void showTimePicker() {
        final Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(getOrSelectDateTime());
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateTime.set(Calendar.MINUTE, minute);
                selectedDateTime = dateTime.getTime();
                onSelectionChanged();
            }
        }, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getContext())).show();
    }

    private static Date currentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void onSelectionChanged() {
        showSelection();
        if (listener != null) {
            listener.onSelectionUpdated(selectedDateTime, allDaySelected);
        }
    }

    private void showSelection() {
        Context context = getContext();
        if (selectedDateTime == null) {
            dateView.setText(R.string.time_selection_select_date);
            timeView.setVisibility(View.GONE);
        } else {
            dateView.setText(DateHelper.formatWeekdayDate(context, selectedDateTime));
            timeView.setText(android.text.format.DateFormat.getTimeFormat(context).format(selectedDateTime));
            timeView.setVisibility(allDaySelected ? View.GONE : View.VISIBLE);
        }
        allDayCheckboxView.setText(allDaySelected ? R.string.icon_checkbox_checked : R.string.icon_checkbox_empty);
    }
}
