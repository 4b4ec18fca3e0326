/*
 * Extends the shared seed with one of Carol's shifts in the previous month. It opens the calendar
 * screen signed in as Carol and waits for the shift list to fill. It then taps day cells in the
 * month view the way a user does. One test checks the marked days, the list order, the tapped
 * day's filtering and the load of the previous month. The other opens the calendar in picker mode
 * and checks the date returned as the activity result.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.view.ShiftrCalendarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests read CalendarFragment's workingDays and absenceDays fields directly, so they count on
 * the fragment having loaded before any check.
 */
public class CalendarTest extends AppTestBase {

    /** The shared seed with one more shift of Carol's, five days before this month. */
    @Override
    protected String seed() {
        JsonObject seed = new JsonParser().parse(super.seed()).getAsJsonObject();
        // Uses today's UTC date. On the 12th, for example, day is -12 - 5 = -17, which reaches
        // back past the first of the month whatever the month's length.
        int day = -LocalDate.now(ZoneOffset.UTC).getDayOfMonth() - 5;
        // Added as Carol's shift in the bakery team, titled Stocktaking, so the earlier-month
        // check can look for that title.
        seed.getAsJsonArray("shifts").add(new JsonParser().parse("{\"teamId\":\"TEAM_bakery\",\"memberId\":\"MBER_carol_bakery\",\"day\":" + day
                + ",\"start\":\"09:00\",\"end\":\"17:00\",\"title\":\"Stocktaking\"}"));
        return seed.toString();
    }

    private Activity openCalendar(Intent intent) {
        signInAndLoad("carol@contoso.com");
        Activity activity = start(SingleFragmentActivity.class, intent);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.calendar_shifts_recycler_view);
        // Waits until the adapter holds at least one shift, which means the fragment has loaded
        // before the tests read its fields.
        waitFor("the shifts", () -> list.getAdapter() != null && !((ShiftListAdapter) list.getAdapter()).getShifts().isEmpty());
        return activity;
    }

    /** Taps the day of the shown month, as a user does. */
    private void tap(ShiftrCalendarView calendar, int dayOfMonth) {
        // Child 1 of the calendar view is treated as the pager of month pages.
        ViewGroup pager = (ViewGroup) calendar.getChildAt(1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup month = (ViewGroup) pager.getChildAt(i);
            // The inner loop runs only for the page whose left edge equals the pager's scroll
            // position, which is the page on screen. Among its cells it matches a visible
            // CheckedTextView whose text is the day number, skipping hidden cells.
            for (int j = 0; month.getLeft() == pager.getScrollX() && j < month.getChildCount(); j++) {
                View day = month.getChildAt(j);
                if (day instanceof CheckedTextView && day.getVisibility() == View.VISIBLE
                        && String.valueOf(dayOfMonth).equals(((CheckedTextView) day).getText().toString())) {
                    day.performClick();
                    return;
                }
            }
        }
        // Reached when the shown month has no visible cell with that number, for example day 31 in
        // a 30-day month.
        throw new AssertionError("no day " + dayOfMonth);
    }

    /**
     * Compares titles with equals, so a shift with a null title never matches.
     */
    private static boolean holds(ShiftListAdapter adapter, String title) {
        for (Shift shift : adapter.getShifts()) {
            if (title.equals(shift.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void calendarMarksMyDaysListsTheTappedDayMineFirstAndLoadsAnEarlierMonth() {
        Activity activity = openCalendar(SingleFragmentActivity.createIntent(app, 11));
        CalendarFragment fragment = (CalendarFragment) ((SingleFragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ShiftrCalendarView calendar = (ShiftrCalendarView) activity.findViewById(R.id.dialog_fragment_calender_view);
        ShiftListAdapter adapter = (ShiftListAdapter) ((RecyclerView) activity.findViewById(R.id.calendar_shifts_recycler_view)).getAdapter();
        // Carol works on four days and is away on one; the others' days are not marked.
        assertEquals(4, fragment.workingDays.size());
        assertFalse(fragment.absenceDays.isEmpty());
        // The list puts the signed-in member's shifts first, so item 0 must be Carol's.
        assertEquals("MBER_carol_bakery", adapter.getItems().get(0).getMemberId());

        Shift bobs = null;
        // Picks a shift of Bob's on a day Carol doesn't work. If several match, the last one wins,
        // so tapping that day checks a day with no mark of Carol's.
        for (Shift shift : adapter.getShifts()) {
            if ("MBER_bob_bakery".equals(shift.getMemberId()) && !fragment.workingDays.contains(CalendarDay.from(shift.getStartTime()))) {
                bobs = shift;
            }
        }
        CalendarDay bobsDay = CalendarDay.from(bobs.getStartTime());
        tap(calendar, bobsDay.getDay());
        assertEquals(bobsDay, calendar.getSelectedDate());
        // After the tap, every item the list shows must start on the tapped day.
        for (Shift shift : adapter.getItems()) {
            assertEquals(bobsDay, CalendarDay.from(shift.getStartTime()));
        }

        // Moving to the previous month starts a load. It must bring in Stocktaking, keep the
        // Afternoon bake shift, and add Stocktaking's day for five working days.
        calendar.goToPrevious();
        waitFor("last month's shift", () -> holds(adapter, "Stocktaking"));
        assertTrue(holds(adapter, "Afternoon bake"));
        assertEquals(5, fragment.workingDays.size());
    }

    @Test
    public void datePickerOpensOnTheGivenDayAndReturnsTheTappedOne() {
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        // The date two days ahead may fall in the next month. The expected result below takes its
        // year and month from this date, so it follows whichever month the picker opens on.
        CalendarDay given = CalendarDay.from(inTwoDays);
        Activity activity = openCalendar(SingleFragmentActivity.createIntent(app, 11)
                .putExtra("isPickerModeKey", true).putExtra("calendarSelectedDateKey", given));
        ShiftrCalendarView calendar = (ShiftrCalendarView) activity.findViewById(R.id.dialog_fragment_calender_view);
        assertEquals(given, calendar.getSelectedDate());

        // Day 1 of the shown month is tapped, then the toolbar's next action confirms it. If the
        // given day is the 20th, the result is the 1st of that same month.
        tap(calendar, 1);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_calendar_next, 0);

        // Confirming must set RESULT_OK, return the chosen day under the same key it was given,
        // and finish the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CalendarDay.from(given.getYear(), given.getMonth(), 1),
                shadowOf(activity).getResultIntent().getParcelableExtra("calendarSelectedDateKey"));
        assertTrue(activity.isFinishing());
    }
}
