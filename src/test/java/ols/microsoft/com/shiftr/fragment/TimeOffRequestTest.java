/*
 * Exercises the create-time-off screen, opened from the home screen's new-request button: choosing
 * a reason, picking a day range on the calendar, marking it all day and sending. The first test
 * runs the device in UTC and checks that the sent range is moved into the team's Los Angeles zone.
 * The second empties the stored reasons and checks that Send then starts nothing. Both tests
 * change the default time zone, so the zone seen when the test object was built is put back after
 * every test.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import microsoft.com.shiftr.model.TimeOffReason;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimeOffRequestTest extends ShiftRequestTestBase {
    /**
     * Read when the test instance is created, before any test body changes the default, so the
     * restore puts back the zone the run began with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreTheDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void requestingAllDaysOffInTheTeamsZoneSendsTheRangeAndOpensTheRequest() throws Exception {
        // The device is away from the team's Los Angeles zone, so the screen offers to move the times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        signInAndLoad("bob@contoso.com");
        Activity timeOff = openTimeOff();
        Spinner reasons = (Spinner) timeOff.findViewById(R.id.create_time_off_type_spinner);
        waitFor("the reasons", () -> reasons.getAdapter() != null);
        // Vacation is the reason selected when the list first fills. Selecting position 0 switches
        // to Sick day, so Sick day is first in the adapter.
        assertEquals("Vacation", ((TimeOffReason) reasons.getSelectedItem()).getName());
        assertEquals("Alice", text(timeOff, R.id.create_time_off_managers));
        reasons.setSelection(0);
        waitFor("Sick day", () -> "Sick day".equals(((TimeOffReason) reasons.getSelectedItem()).getName()));
        // With no dates chosen yet, Send stays disabled even though a reason is selected.
        assertFalse(timeOff.findViewById(R.id.create_time_off_send_button).isEnabled());

        // Days 10 to 12 from today, chosen on the calendar; Back closes it and keeps them.
        LocalDate first = LocalDate.now().plusDays(10);
        // first to first + 2 covers three calendar days, tapped as days in the device's zone.
        View start = pickDays(timeOff, first, first.plusDays(2));
        assertFalse(timeOff.isFinishing());
        // Back has closed only the calendar picker: the screen is still open and the picker is
        // hidden.
        assertEquals(View.GONE, visibility(timeOff, R.id.create_time_off_calendar_picker));
        start.findViewById(R.id.time_selection_all_day).performClick();
        ((EditText) timeOff.findViewById(R.id.create_time_off_reason_message)).setText("Flu");
        assertTrue(timeOff.findViewById(R.id.create_time_off_send_button).isEnabled());

        // Send asks for confirmation in a dialog. Its positive button sends the request and opens
        // the detail screen over this one.
        timeOff.findViewById(R.id.create_time_off_send_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity detail = openOver(timeOff);
        waitFor("the request's status", () -> text(detail, R.id.request_details_status).length() > 0);

        assertEquals(View.GONE, visibility(detail, R.id.request_details_actions));
        // The detail screen's intent carries the new request's id under objectIdKey, and that id
        // is used to fetch the server's record.
        JsonObject request = serverRequest(detail.getIntent().getStringExtra("objectIdKey"));
        assertEquals("TimeOff", request.get("shiftRequestType").getAsString());
        assertEquals("WaitingOnManager", request.get("state").getAsString());
        assertEquals("TOR_bakery_sick", request.get("timeOffReasonId").getAsString());
        assertEquals("Flu", request.get("senderMessage").getAsString());
        // Moved to the team's zone: from the first day's start to the last day's end there.
        ZoneId team = ZoneId.of("America/Los_Angeles");
        Instant startTime = Instant.parse(request.get("startTime").getAsString());
        // The start is midnight of the first day in Los Angeles, not in UTC. For example, a winter
        // day there starts at 08:00Z.
        assertEquals(first.atStartOfDay(team).toInstant(), startTime);
        // Three 24-hour days after the start reach the end of the last chosen day.
        assertEquals(startTime.plus(Duration.ofDays(3)), Instant.parse(request.get("endTime").getAsString()));
    }

    @Test
    public void withNoReasonToChooseSendIsTappedInVain() throws Exception {
        // The device already shares the team's zone here, so no move of the times is involved.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        signInAndLoad("bob@contoso.com");
        // The team offers no reason at all.
        database().getTimeOffReasonDao().deleteAll();
        Activity timeOff = openTimeOff();
        Spinner reasons = (Spinner) timeOff.findViewById(R.id.create_time_off_type_spinner);
        waitFor("the reasons", () -> reasons.getAdapter() != null);
        assertEquals(0, reasons.getAdapter().getCount());

        LocalDate first = LocalDate.now().plusDays(10);
        View start = pickDays(timeOff, first, first.plusDays(1));
        start.findViewById(R.id.time_selection_all_day).performClick();
        // Send is enabled by the dates alone, even with no reason to choose.
        assertTrue(timeOff.findViewById(R.id.create_time_off_send_button).isEnabled());

        timeOff.findViewById(R.id.create_time_off_send_button).performClick();
        assertFalse(timeOff.isFinishing());
        // Nothing finishes and no activity is started: with no reason, tapping Send has no visible
        // effect.
        assertNull(shadowOf(timeOff).peekNextStartedActivity());
    }

    /** The time-off screen, opened from the requests tab's new-request button. */
    private Activity openTimeOff() {
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 1));
        home.findViewById(R.id.create_new_fab).performClick();
        home.findViewById(R.id.create_time_off_container).performClick();
        return openOver(home);
    }

    /**
     * Taps the first and the last day on the start's calendar, closes it with Back and gives the
     * start's view.
     */
    private View pickDays(Activity timeOff, LocalDate first, LocalDate last) {
        View start = timeOff.findViewById(R.id.create_time_off_select_start_time);
        // Tapping the start's date field opens the range calendar. The next two taps mark the
        // range's first and last days.
        start.findViewById(R.id.time_selection_date).performClick();
        MaterialCalendarView calendar = (MaterialCalendarView) timeOff.findViewById(R.id.calendar_date_range_picker_calendar);
        tapDay(calendar, date(first));
        tapDay(calendar, date(last));
        // Back here closes the calendar rather than the activity.
        timeOff.onBackPressed();
        return start;
    }

    private static Date date(LocalDate day) {
        // Converts the day to midnight in the device's default zone. Under UTC, a day maps to
        // 00:00Z.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
