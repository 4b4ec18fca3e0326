/*
 * Builds a CalendarDateRangePickerView inside a Robolectric activity and taps days through
 * onDayTapped, checking which end of the range each tap sets. open sets the editing mode, the
 * current range and whether taps alternate between the ends.
 */
package ols.microsoft.com.shiftr.view;

import android.app.Activity;
import android.app.Application;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The range rule of the time-off calendar: which end of the range a tapped day sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarDateRangePickerViewTest {

    private CalendarDateRangePickerView picker;

    /**
     * Each test gets a new activity and picker, so no selection carries over.
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new CalendarDateRangePickerView(activity, null);
    }

    @Test
    public void choosingTheStartWithSwitchingSetsTheStartThenTheEnd() {
        // There is no range, the start is being edited, and switching is on. The first tap sets
        // the start, then the picker switches, so the second tap sets the end.
        open(null, null, true, true);

        picker.onDayTapped(day(10));
        picker.onDayTapped(day(14));

        assertEquals(date(10), picker.getSelectedStartDate());
        assertEquals(date(14), picker.getSelectedEndDate());
    }

    @Test
    public void aStartAfterTheEndDropsTheEnd() {
        // Tapping the 20th as the new start lands after the end on the 14th, so the end is
        // dropped.
        open(date(10), date(14), true, true);

        picker.onDayTapped(day(20));

        assertEquals(date(20), picker.getSelectedStartDate());
        assertNull(picker.getSelectedEndDate());
    }

    @Test
    public void choosingTheEndKeepsTheStartAndEveryTapMovesTheEnd() {
        // The end is being edited without switching, so the 12th and then the 16th both move the
        // end. The start stays on the 10th.
        open(date(10), date(14), false, false);

        picker.onDayTapped(day(12));
        picker.onDayTapped(day(16));

        assertEquals(date(10), picker.getSelectedStartDate());
        assertEquals(date(16), picker.getSelectedEndDate());
    }

    @Test
    public void anEndBeforeTheStartBecomesTheStart() {
        open(date(10), date(14), false, false);

        // The 8th falls before the start on the 10th, so it becomes the start and the end on the
        // 14th is kept.
        picker.onDayTapped(day(8));

        assertEquals(date(8), picker.getSelectedStartDate());
        assertEquals(date(14), picker.getSelectedEndDate());
    }

    /**
     * The range and the switching flag are set after showForDate, with empty day sets passed to
     * updateRange.
     */
    private void open(Date start, Date end, boolean editStart, boolean switchEnds) {
        picker.showForDate(date(10), editStart);
        picker.updateRange(start, end, new HashSet<CalendarDay>(), new HashSet<CalendarDay>(), true);
        picker.setSwitchBetweenStartAndEndDate(switchEnds);
    }

    private static CalendarDay day(int dayOfMonth) {
        // Every test day is in the same month of 2024, so only the day of the month varies.
        return CalendarDay.from(2024, 4, dayOfMonth);
    }

    private static Date date(int dayOfMonth) {
        return day(dayOfMonth).getDate();
    }
}
