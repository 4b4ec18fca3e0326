/*
 * Drives a manager's inbox through two time-off requests made through the API by another account.
 * One request is approved and the other declined on the detail screen, and each outcome is checked
 * both on the screen and in the server's record. Both requests are created before the inbox opens,
 * so both are listed when it loads. The declined one is reached only after Back returns from the
 * first detail screen to the inbox.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;

public class TimeOffRequestDetailTest extends ShiftRequestTestBase {

    @Test
    public void theManagerApprovesOneTimeOffRequestAndDeclinesAnother() throws Exception {
        // Days 10 and 20 from today keep the two requests apart and in the future. The reason ids
        // pick different reasons, and the first request's reason is expected to show as Vacation.
        String approved = requestTimeOff(10, "TOR_bakery_vacation");
        String declined = requestTimeOff(20, "TOR_bakery_sick");
        HomeActivity home = openInbox("alice@contoso.com");

        Activity detail = open(home, approved);
        assertEquals("Bob is waiting for your approval.", text(detail, R.id.request_details_status));
        assertEquals("Vacation", text(detail.findViewById(R.id.request_details_reason_type), R.id.labeled_icon_text));
        // The approve and decline actions are shown while the request waits on the manager; after
        // approval they are expected to be hidden.
        assertEquals(View.VISIBLE, visibility(detail, R.id.request_details_actions));
        respond(detail, true, "Enjoy");
        waitForState(approved, "ManagerApproved");
        waitFor("the approval shown", () -> visibility(detail, R.id.request_details_actions) == View.GONE);
        assertEquals("Alice approved the request.", text(detail, R.id.request_details_status));
        // The time off comes into force on the server and on the device.
        String shiftId = serverRequest(approved).get("shiftId").getAsString();
        assertEquals("Active", localShift(shiftId).getShiftState());

        detail.onBackPressed();
        returnTo(home, detail);
        Activity declinedDetail = open(home, declined);
        respond(declinedDetail, false, "Short-staffed");
        waitForState(declined, "ManagerDeclined");
        waitFor("the refusal shown", () -> "Alice declined the request.".equals(text(declinedDetail, R.id.request_details_status)));
        assertEquals("Short-staffed", serverRequest(declined).get("managerMessage").getAsString());
    }

    /** Bob's device asks for a day off that many days from now; returns the request's id. */
    private String requestTimeOff(int days, String reasonId) throws Exception {
        // Instant.truncatedTo(DAYS) cuts to midnight UTC, so with days = 10 the request runs from
        // 00:00Z ten days from today to 00:00Z on the following day.
        Instant start = Instant.now().truncatedTo(ChronoUnit.DAYS).plus(days, ChronoUnit.DAYS);
        return api("bob@contoso.com", TEAM + "shiftRequests/createTimeOffRequest", "{\"shiftRequestType\":\"TimeOff\",\"startTime\":\"" + start
                + "\",\"endTime\":\"" + start.plus(1, ChronoUnit.DAYS) + "\",\"timeOffReasonId\":\"" + reasonId + "\"}")
                .getAsJsonObject("shiftRequest").get("id").getAsString();
    }
}
