/*
 * Checks the screen for offering a swap. In the first test Bob picks Carol's shift from a calendar
 * picker, and sending creates a Swap request on the server and opens its detail screen. In the
 * second test Carol's shift is held in flight, and tapping send before it arrives starts nothing.
 * Shift ids come from shiftOf on the server, and the screen is opened directly with fragment key
 * 24 and the ids as extras.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SwapRequestTest extends ShiftRequestTestBase {

    @Test
    public void swappingForATeammatesShiftPickedInTheCalendarSendsTheSwapAndOpensIt() throws Exception {
        signInAndLoad("bob@contoso.com");
        String shiftId = shiftOf("MBER_bob_bakery").get("id").getAsString();
        JsonObject carols = shiftOf("MBER_carol_bakery");
        // The swap item of a shift's options (UIEvent 21) opens the screen in swap mode.
        Activity swap = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 24)
                .putExtra("shiftToGiveIdKey", shiftId).putExtra("shiftToCoverIdKey", 0));
        waitFor("the shift to give", () -> text(swap, R.id.offer_selected_item_title).length() > 0);

        // Tapping the shift-to-receive area opens the calendar picker.
        swap.findViewById(R.id.create_offer_shift_to_receive_details).performClick();
        View picker = swap.findViewById(R.id.create_offer_calendar_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The calendar is moved to the day of Carol's first working shift; Instant.parse needs the
        // server's ISO-8601 instant with its zone.
        tapDay((MaterialCalendarView) picker.findViewById(R.id.calendar_shift_picker_calendar),
                Date.from(Instant.parse(carols.get("startTime").getAsString())));
        RecyclerView shifts = (RecyclerView) picker.findViewById(R.id.calendar_shift_picker_list);
        // The day's shifts load after the tap, and Carol's row is found by the Shift stored in its
        // tag.
        waitFor("Carol's shift", () -> carolsRow(shifts, carols.get("id").getAsString()) != null);
        carolsRow(shifts, carols.get("id").getAsString()).performClick();
        // Picking a shift closes the picker.
        assertEquals(View.GONE, picker.getVisibility());

        swap.findViewById(R.id.create_offer_send_button).performClick();
        // Sending moves on to the new request's detail screen, so the lifecycle of leaving one
        // activity for another is played out.
        Activity detail = openOver(swap);
        waitFor("the request's status", () -> text(detail, R.id.request_details_status).length() > 0);

        assertEquals("Waiting for Carol to respond.", text(detail, R.id.request_details_status));
        assertEquals(View.VISIBLE, visibility(detail, R.id.request_detail_trade_shift_container));
        // The detail screen's objectIdKey extra carries the new request's id, which is used to
        // read the request back from the server.
        JsonObject request = serverRequest(detail.getIntent().getStringExtra("objectIdKey"));
        assertEquals("Swap", request.get("shiftRequestType").getAsString());
        assertEquals("MBER_carol_bakery", request.get("receiverMemberId").getAsString());
        assertEquals(shiftId, request.get("shiftId").getAsString());
        assertEquals(carols.get("id").getAsString(), request.getAsJsonObject("otherShiftInfo").get("shiftId").getAsString());
    }

    @Test
    public void sendTappedBeforeTheShiftToReceiveIsLoadedSendsNothing() throws Exception {
        signInAndLoad("bob@contoso.com");
        String shiftId = shiftOf("MBER_bob_bakery").get("id").getAsString();
        String carols = shiftOf("MBER_carol_bakery").get("id").getAsString();
        // Carol's shift is not on the device, so the screen fetches it, and that answer is held.
        CountDownLatch release = fetchedAndHeld(carols);
        try {
            // A shift's swap item for a teammate's shift (UIEvent 52) opens the screen with both.
            Activity swap = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 24)
                    .putExtra("shiftToGiveIdKey", shiftId).putExtra("shiftToReceiveIdKey", carols));
            waitFor("the shift to give", () -> text(swap, R.id.offer_selected_item_title).length() > 0);
            // The button is already enabled while Carol's shift is still on its way, so the tap
            // really reaches the send handler.
            assertTrue(swap.findViewById(R.id.create_offer_send_button).isEnabled());

            swap.findViewById(R.id.create_offer_send_button).performClick();
            // No detail screen is started, which shows that nothing was sent.
            assertNull(shadowOf(swap).peekNextStartedActivity());
        } finally {
            // The held answer is released even when an assertion fails, so it does not stay
            // blocked.
            release.countDown();
        }
    }

    /**
     * Returns the shown row whose Shift tag has the given id, or null when none is laid out.
     */
    private static View carolsRow(RecyclerView shifts, String shiftId) {
        for (int i = 0; i < shifts.getChildCount(); i++) {
            Object tag = shifts.getChildAt(i).getTag();
            if (tag instanceof Shift && shiftId.equals(((Shift) tag).getId())) {
                return shifts.getChildAt(i);
            }
        }
        return null;
    }
}
