/*
 * Checks DateHelper's date rules against fixed times in one month, built in UTC by at. setUp
 * forces UTC to match those times, and tearDown restores the default zone and the configured week
 * start, because both are process-wide and would otherwise carry into later tests. The cases cover
 * display days and calendar days, week, day and month bounds, ranges that only touch, whole-day
 * counts, event-range text, shifts overlapping notes, duration text and lower-casing.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The day and range rules of DateHelper that the calendar, shift lists and requests rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateHelperTest {

    /**
     * Saved in setUp and restored in tearDown because the default zone and the week start are
     * global.
     */
    private TimeZone defaultZone;
    private int defaultWeekStart;
    private Context context;

    /**
     * UTC is set as the default so the zone used outside at agrees with the UTC times at returns.
     */
    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        defaultWeekStart = ShiftrApplication.getWeekStartDay();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
        ShiftrApplication.setWeekStartDay(defaultWeekStart);
    }

    @Test
    public void anEventEndingAtTheNextMidnightIsOneDisplayDay() {
        // Monday 13 May 2024
        assertTrue(DateHelper.isSameDisplayDay(at(13, 0, 0), at(14, 0, 0)));
        // Argument order does not matter: midnight to the next midnight is one display day either
        // way, while 10:00 to 10:00 the next day is not.
        assertTrue(DateHelper.isSameDisplayDay(at(14, 0, 0), at(13, 0, 0)));
        assertFalse(DateHelper.isSameDisplayDay(at(13, 10, 0), at(14, 10, 0)));
    }

    @Test
    public void sameDayComparesCalendarDays() {
        assertTrue(DateHelper.isSameDay(at(13, 0, 0), at(13, 23, 59)));
        // 22:00 on day 12 and midnight on day 13 are two hours apart but fall on different
        // calendar days.
        assertFalse(DateHelper.isSameDay(at(12, 22, 0), at(13, 0, 0)));
    }

    @Test
    public void weekStartsOnTheConfiguredDay() {
        // With a Monday start, Wednesday 15 and Sunday 19 both map to Monday 13; the week end of
        // day 13 is midnight starting Sunday 19, the start of the last day rather than the
        // midnight after it.
        ShiftrApplication.setWeekStartDay(Calendar.MONDAY);
        // Wednesday and Sunday of the week of Monday 13 May
        assertEquals(at(13, 0, 0), DateHelper.getWeekStart(at(15, 13, 0)).getTime());
        assertEquals(at(13, 0, 0), DateHelper.getWeekStart(at(19, 8, 0)).getTime());
        assertEquals(at(19, 0, 0), DateHelper.getWeekEnd(at(13, 0, 0)).getTime());

        ShiftrApplication.setWeekStartDay(Calendar.SUNDAY);
        // With a Sunday start, a Sunday is its own week start, and Saturday 18 goes back to Sunday
        // 12.
        assertEquals(at(19, 0, 0), DateHelper.getWeekStart(at(19, 8, 0)).getTime());
        assertEquals(at(12, 0, 0), DateHelper.getWeekStart(at(18, 8, 0)).getTime());
    }

    @Test
    public void dayBoundsAreMidnights() {
        assertEquals(at(13, 0, 0), DateHelper.getDayStart(at(13, 15, 30)));
        // The day end is the next midnight, day 14 at 00:00, and the month start is midnight on
        // day 1.
        assertEquals(at(14, 0, 0), DateHelper.getDayEnd(at(13, 15, 30)));
        assertEquals(at(1, 0, 0), DateHelper.getMonthStart(at(13, 15, 30)));
    }

    @Test
    public void rangesThatOnlyTouchDoNotOverlap() {
        // Ranges meeting at 10:00 share no time; a partial overlap and containment in either order
        // do overlap.
        assertFalse(DateHelper.rangesOverlap(at(13, 9, 0), at(13, 10, 0), at(13, 10, 0), at(13, 11, 0)));
        assertTrue(DateHelper.rangesOverlap(at(13, 9, 0), at(13, 11, 0), at(13, 10, 0), at(13, 12, 0)));
        assertTrue(DateHelper.rangesOverlap(at(13, 10, 0), at(13, 11, 0), at(13, 9, 0), at(13, 12, 0)));
        assertTrue(DateHelper.rangesOverlap(at(13, 9, 0), at(13, 12, 0), at(13, 10, 0), at(13, 11, 0)));
    }

    @Test
    public void daysBetweenCountsWholeDays() {
        // 36 hours counts as 1 day and 23 hours as 0, and reversing the arguments flips the sign.
        assertEquals(1, DateHelper.daysBetween(at(13, 0, 0), at(14, 12, 0)));
        assertEquals(-1, DateHelper.daysBetween(at(14, 12, 0), at(13, 0, 0)));
        assertEquals(0, DateHelper.daysBetween(at(13, 0, 0), at(13, 23, 0)));
    }

    @Test
    public void wholeDayEventsShowDatesAndPartialDaysShowTimes() {
        Date monday = at(13, 0, 0);
        Date tuesday = at(14, 0, 0);
        Date wednesday = at(15, 0, 0);

        // Midnight Monday to midnight Tuesday covers one whole day and shows only Monday; midnight
        // Monday to midnight Wednesday shows Monday to Tuesday, the last day covered rather than
        // the end instant.
        assertEquals(DateHelper.formatDateTime(context, monday),
                DateHelper.formatEventRange(context, "UTC", monday, tuesday));
        assertEquals(context.getString(R.string.time_range, DateHelper.formatDateTime(context, monday),
                        DateHelper.formatDateTime(context, tuesday)),
                DateHelper.formatEventRange(context, "UTC", monday, wednesday));

        Date nine = at(13, 9, 0);
        Date five = at(13, 17, 0);
        // A part-day range on one day shows both times, each formatted by formatDateTimeWithFlags
        // with the same flags.
        assertEquals(context.getString(R.string.time_range,
                        DateHelper.formatDateTimeWithFlags(context, nine, false, true),
                        DateHelper.formatDateTimeWithFlags(context, five, false, true)),
                DateHelper.formatEventRange(context, "UTC", nine, five));
    }

    @Test
    public void onlyShiftsOverlappingANoteAreMarked() {
        Shift morning = shift("1", at(13, 9, 0), at(13, 10, 0));
        Shift noon = shift("2", at(13, 12, 0), at(13, 13, 0));
        Shift afternoon = shift("3", at(13, 15, 0), at(13, 16, 0));
        // The note runs 12:30 to 15:00. The noon shift overlaps it, the morning shift ends before
        // it, and the afternoon shift only touches its end at 15:00, so isCustomized shows that
        // only noon is marked.
        Note note = new Note("n", "t", "Note", at(13, 12, 30), at(13, 15, 0), "text", "Active", null, "team");

        DateHelper.markOverlappingShifts(Arrays.asList(morning, noon, afternoon), Collections.singletonList(note));

        assertFalse(morning.isCustomized());
        assertTrue(noon.isCustomized());
        assertFalse(afternoon.isCustomized());
    }

    @Test
    public void aDurationShowsItsLargestWholeUnit() {
        assertEquals("30 minutes", DateHelper.formatDuration(context, 30 * 60000L));
        assertEquals("2 hours", DateHelper.formatDuration(context, 2 * 3600000L));
        // 25 hours gives 1 day; the leftover hour is dropped because only the largest whole unit
        // is shown.
        assertEquals("1 day", DateHelper.formatDuration(context, 25 * 3600000L));
    }

    @Test
    public void lowerCaseAllLowersEachString() {
        // A null entry stays null in its place, and each other string is lowered whole.
        assertArrayEquals(new String[]{"en_us", null, "staff"},
                DateHelper.lowerCaseAll(new String[]{"en_US", null, "Staff"}));
    }

    private static Shift shift(String id, Date start, Date end) {
        // Only the id and the times differ between the test shifts.
        return new Shift(id, "t", "Working", null, start, end, null, null, null, "Active", "m", "team", null);
    }

    /**
     * A time in May 2024, UTC.
     */
    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, so dates from separate at calls compare exactly
        // equal.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, day, hour, minute);
        return calendar.getTime();
    }
}
