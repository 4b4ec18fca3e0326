/*
 * Checks the shift detail screen against the shifts the server publishes. A member's own working
 * shift shows its owner, title, break, time range and notes, and the second toggle shows the other
 * members working that day. An absence hides both the offer-swap action and the break line, while
 * a working shift offers the action and starts the swap screen with that shift as the one to
 * receive. A shift fetch whose answer is released only after the screen is destroyed must not
 * break anything. Shift ids are looked up on the server through firstShift rather than written
 * into the tests.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShiftDetailTest extends AppTestBase {

    /** The id of the member's first shift of the type, as the server has it. */
    private String firstShift(String memberId, String type) throws Exception {
        // The loop keeps the matching shift with the smallest start time. Start times are compared
        // as strings, which orders them by time only while every value uses the same ISO-8601
        // layout.
        JsonObject first = null;
        // The query window is wide enough to take in every published shift of the team.
        for (JsonElement element : api("bob@contoso.com", "api/tenants/TNT_contoso/teams/TEAM_bakery/shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null).getAsJsonArray("publishedShifts")) {
            JsonObject shift = element.getAsJsonObject();
            if (memberId.equals(shift.get("memberId").getAsString()) && type.equals(shift.get("shiftType").getAsString())
                    && (first == null || shift.get("startTime").getAsString().compareTo(first.get("startTime").getAsString()) < 0)) {
                first = shift;
            }
        }
        // With no matching shift, first stays null and this line throws, which fails the calling
        // test.
        return first.get("id").getAsString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shiftDetailShowsTheShiftItsBreakItsNotesAndTheCoworkersOfThatDay() throws Exception {
        signInAndLoad("bob@contoso.com");
        Activity activity = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 3, firstShift("MBER_bob_bakery", "Working")));
        // The owner's name appearing is the sign that the shift has loaded, so the checks below
        // can read the other fields.
        waitFor("the shift", () -> text(activity, R.id.shift_owner_name).equals("Bob Brown"));
        assertTrue(text(activity, R.id.shift_detail_shift_title).contains("Baking"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shift_detail_breaks).getVisibility());
        assertTrue(text(activity, R.id.shift_detail_breaks).contains("30"));
        assertTrue(text(activity, R.id.shift_info_time_range).length() > 0);

        // The day's notes fill in on their own, so they get a separate wait.
        waitFor("the notes", () -> text(activity, R.id.shift_detail_day_notes).startsWith("Deep clean"));
        assertEquals("Start the sourdough first.", text(activity, R.id.shift_detail_notes));

        // The second toggle switches from notes to people: the people panel shows and the notes
        // panel is hidden.
        activity.findViewById(R.id.toggle_control_second).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shift_detail_people_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shift_detail_notes_content).getVisibility());
        RecyclerView people = (RecyclerView) activity.findViewById(R.id.shift_detail_people_content).findViewById(R.id.shift_list_recycler_view);
        waitFor("the coworkers", () -> people.getAdapter() != null && !((ShiftListAdapter) people.getAdapter()).getShifts().isEmpty());
        List<String> coworkers = new ArrayList<>();
        for (Shift shift : ((ShiftListAdapter) people.getAdapter()).getShifts()) {
            coworkers.add(shift.getMemberId());
        }
        // The adapter's order is not part of the check, so the ids are sorted before the
        // comparison. Bob, whose shift it is, is not in the list.
        Collections.sort(coworkers);
        assertEquals(Arrays.asList("MBER_alice_bakery", "MBER_carol_bakery"), coworkers);
    }

    @Test
    public void offerSwapActionShowsOnlyForWorkingShiftsAndAsksToTakeSomeoneElsesShift() throws Exception {
        signInAndLoad("carol@contoso.com");
        Activity absence = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 3, firstShift("MBER_carol_bakery", "Absence")));
        waitFor("the absence", () -> text(absence, R.id.shift_owner_name).equals("Carol Chen"));
        // For an absence the offer-swap menu item exists but is hidden.
        assertFalse(((Toolbar) absence.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_offer_swap).isVisible());
        assertEquals(View.GONE, absence.findViewById(R.id.shift_detail_breaks).getVisibility());

        String bobs = firstShift("MBER_bob_bakery", "Working");
        Activity working = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 3, bobs));
        waitFor("Bob's shift", () -> text(working, R.id.shift_owner_name).equals("Bob Brown"));
        MenuItem offerSwap = ((Toolbar) working.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_offer_swap);
        assertTrue(offerSwap.isVisible());
        offerSwap.getActionView().findViewById(R.id.menu_item_offer_swap).performClick();
        Intent request = shadowOf(working).getNextStartedActivity();
        // 24 is the same fragment key SwapRequestTest uses to open the swap screen directly.
        assertEquals(24, request.getIntExtra("startFragmentKey", 0));
        // Carol, who is signed in, asks to receive Bob's shift, so Bob's id travels as the shift
        // to receive.
        assertEquals(bobs, request.getStringExtra("shiftToReceiveIdKey"));
    }

    @Test
    public void aShiftThatArrivesAfterTheScreenIsClosedIsLeftAlone() throws Exception {
        signInAndLoad("bob@contoso.com");
        String bobs = firstShift("MBER_bob_bakery", "Working");
        // The latch holds the fetched answer for this shift until it is counted down.
        CountDownLatch release = fetchedAndHeld(bobs);
        Activity activity = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 3, bobs));
        // The screen is taken through pause, stop and destroy before the answer is released, so
        // the answer arrives at a closed screen.
        controller(activity).pause().stop().destroy();

        release.countDown();
        // There are no assertions; the test passes if nothing fails while the released answer is
        // handled.
        waitForTheNetworkToSettle();
    }
}
