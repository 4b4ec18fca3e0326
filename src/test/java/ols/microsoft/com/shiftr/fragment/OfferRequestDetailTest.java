/*
 * Tests of the shift request detail screen from the receiver's side and the manager's side. Each
 * test sets up requests on the server as other users through the base-class helpers, opens the
 * acting user's inbox, and opens a request's detail. It then responds, waits first for the server
 * state and then for the screen to hide its actions, and checks the texts. The manager test
 * compares the shown hours impact with the week's worked minutes that the device holds, which
 * minutesInTheWeek reads. shiftOn checks the server afterwards for which member holds the shift.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;

public class OfferRequestDetailTest extends ShiftRequestTestBase {

    @Test
    public void theReceiverAcceptsAnOfferAndDeclinesASwapWithAMessage() throws Exception {
        // Carol's shift is used by both requests. The swap also passes Bob's shift as the shift
        // asked in return, and the offer passes null.
        String carols = shiftOf("MBER_carol_bakery").get("id").getAsString();
        String offer = sendRequest("carol@contoso.com", "MBER_carol_bakery", "MBER_bob_bakery", carols, null);
        String swap = sendRequest("carol@contoso.com", "MBER_carol_bakery", "MBER_bob_bakery", carols,
                shiftOf("MBER_bob_bakery").get("id").getAsString());
        HomeActivity home = openInbox("bob@contoso.com");

        Activity detail = open(home, offer);
        assertEquals("Carol is waiting for your response.", text(detail, R.id.request_details_status));
        assertEquals("Can you take it?", text(detail, R.id.request_details_sender_message));
        respond(detail, true, "Sure");
        // The server must reach the new state before the screen is expected to reflect it.
        waitForState(offer, "WaitingOnManager");
        waitFor("the acceptance shown", () -> visibility(detail, R.id.request_details_actions) == View.GONE);
        assertEquals("Accepted", text(detail, R.id.request_details_recipient_status));
        assertEquals("Bob: Sure", text(detail, R.id.request_details_recipient_message));
        assertEquals("Sure", serverRequest(offer).get("receiverMessage").getAsString());

        detail.onBackPressed();
        // Going back and waiting for home to resume lets the next request be opened from the
        // inbox.
        returnTo(home, detail);
        Activity swapDetail = open(home, swap);
        // Unlike the offer, the swap names a shift in return, and the screen shows it.
        assertEquals(View.VISIBLE, visibility(swapDetail, R.id.request_detail_trade_shift_container));
        respond(swapDetail, false, "Not that day");
        waitForState(swap, "ReceiverDeclined");
        waitFor("the refusal shown", () -> visibility(swapDetail, R.id.request_details_actions) == View.GONE);
        assertEquals("You declined the request from Carol.", text(swapDetail, R.id.request_details_status));
        assertEquals("Declined", text(swapDetail, R.id.request_details_recipient_status));
        assertEquals("Not that day", serverRequest(swap).get("receiverMessage").getAsString());
    }

    @Test
    public void theManagerSeesTheHoursImpactApprovesAnOfferSoTheShiftChangesHandsAndDeclinesAnother() throws Exception {
        JsonObject bobs = shiftOf("MBER_bob_bakery");
        String offer = sendRequest("bob@contoso.com", "MBER_bob_bakery", "MBER_carol_bakery", bobs.get("id").getAsString(), null);
        // Carol accepts as receiver, so the request waits on the manager when Alice opens it.
        api("carol@contoso.com", TEAM + "shiftRequests/" + offer + "/swapHandoffReceiverAccept", "{}");
        String other = sendRequest("carol@contoso.com", "MBER_carol_bakery", "MBER_bob_bakery", shiftOf("MBER_carol_bakery").get("id").getAsString(), null);
        api("bob@contoso.com", TEAM + "shiftRequests/" + other + "/swapHandoffReceiverAccept", "{}");
        HomeActivity home = openInbox("alice@contoso.com");

        Activity detail = open(home, offer);
        assertEquals("Bob is waiting for your approval.", text(detail, R.id.request_details_status));
        // Bob's eight-hour shift moves from his week's hours to Carol's.
        waitFor("the hours impact", () -> visibility(detail, R.id.request_details_recipient_time_change) == View.VISIBLE);
        View sender = detail.findViewById(R.id.request_details_sender_time_change);
        View recipient = detail.findViewById(R.id.request_details_recipient_time_change);
        assertEquals("-8 hrs", text(sender, R.id.time_change_change));
        assertEquals("+8 hrs", text(recipient, R.id.time_change_change));
        // Worked example: if Bob holds 2400 minutes that week, the sender total is (2400 - 480) /
        // 60 = 32, shown as "New total: 32 hrs". Integer division drops any partial hour.
        assertEquals("New total: " + (minutesInTheWeek("MBER_bob_bakery", bobs) - 480) / 60 + " hrs", text(sender, R.id.time_change_total));
        // Carol's total is taken for the week of Bob's offered shift, because that is the week the
        // shift moves into.
        assertEquals("New total: " + (minutesInTheWeek("MBER_carol_bakery", bobs) + 480) / 60 + " hrs", text(recipient, R.id.time_change_total));

        respond(detail, true, "Approved");
        waitForState(offer, "ManagerApproved");
        waitFor("the approval shown", () -> visibility(detail, R.id.request_details_actions) == View.GONE);
        assertEquals("Alice approved the request.", text(detail, R.id.request_details_status));
        // After approval, the server has no active shift for Bob at that start time.
        assertEquals(null, shiftOn(bobs.get("startTime").getAsString(), "MBER_bob_bakery"));
        // The handed-over shift is a separate record for Carol with its own id at the same start.
        String handedOver = shiftOn(bobs.get("startTime").getAsString(), "MBER_carol_bakery").get("id").getAsString();
        assertEquals("MBER_carol_bakery", localShift(handedOver).getMemberId());
        // The device keeps Bob's old shift record, now marked Deleted.
        assertEquals("Deleted", localShift(bobs.get("id").getAsString()).getShiftState());

        detail.onBackPressed();
        returnTo(home, detail);
        Activity otherDetail = open(home, other);
        respond(otherDetail, false, "We need you then");
        waitForState(other, "ManagerDeclined");
        waitFor("the refusal shown", () -> visibility(otherDetail, R.id.request_details_actions) == View.GONE);
        assertEquals("Alice declined the request.", text(otherDetail, R.id.request_details_status));
    }

    @Test
    public void theManagerOpensTheApprovedOffer() throws Exception {
        String bobs = shiftOf("MBER_bob_bakery").get("id").getAsString();
        String offer = sendRequest("bob@contoso.com", "MBER_bob_bakery", "MBER_carol_bakery", bobs, null);
        api("carol@contoso.com", TEAM + "shiftRequests/" + offer + "/swapHandoffReceiverAccept", "{}");
        // The whole approval happens through the API before the app starts, so the screen opens on
        // a finished request.
        api("alice@contoso.com", TEAM + "shiftRequests/" + offer + "/swapHandoffManagerAccept", "{\"message\":\"Approved\"}");
        HomeActivity home = openInbox("alice@contoso.com");

        Activity detail = open(home, offer);
        assertEquals("Alice approved the request.", text(detail, R.id.request_details_status));
        // the offered shift, no longer active, is fetched for the screen; then the hours impact shows
        waitFor("the hours impact", () -> visibility(detail, R.id.request_details_sender_time_change) == View.VISIBLE);
        assertEquals("-8 hrs", text(detail.findViewById(R.id.request_details_sender_time_change), R.id.time_change_change));
    }

    /** The member's active shift on the server that starts then, or null. */
    private JsonObject shiftOn(String startTime, String memberId) throws Exception {
        // Lists as Alice, the manager, over a very wide window, and returns the first shift that
        // matches the exact start-time string, the member and the Active state.
        for (JsonElement element : api("alice@contoso.com", TEAM + "shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null).getAsJsonArray("publishedShifts")) {
            JsonObject shift = element.getAsJsonObject();
            if (startTime.equals(shift.get("startTime").getAsString()) && memberId.equals(shift.get("memberId").getAsString())
                    && "Active".equals(shift.get("state").getAsString())) {
                return shift;
            }
        }
        return null;
    }

    /** The member's worked minutes in the week of the offered shift, as the device holds them. */
    private int minutesInTheWeek(String memberId, JsonObject offered) {
        // -1 marks that the callback has not run yet. The callback resets it to 0 first, so an
        // empty week yields 0 and still ends the wait.
        final int[] minutes = {-1};
        // The ISO start time is parsed into a Date for the week lookup, with a one-member set.
        service.loadShiftsForMembers(Date.from(Instant.parse(offered.get("startTime").getAsString())), new HashSet<>(Collections.singleton(memberId)), (List<Shift> shifts) -> {
            minutes[0] = 0;
            for (Shift shift : shifts) {
                minutes[0] += shift.getWorkedMinutes();
            }
        });
        // The callback can run later, so this polls until it has written a total.
        waitFor("the week's shifts", () -> minutes[0] >= 0);
        return minutes[0];
    }
}
