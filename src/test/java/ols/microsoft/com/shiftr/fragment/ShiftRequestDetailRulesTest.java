/*
 * Builds four requests that put Alice in different roles: one waiting on the receiver, one waiting
 * on a manager, one she sent and one sent to her. It then opens each from her requests tab and
 * checks the status line and whether the answer buttons show. Only the request waiting on a
 * manager and the one sent to her show the buttons. Accepting the one sent to her moves it to
 * WaitingOnManager and hides the buttons on that same screen.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;

/** Which answers a request's screen offers the manager, by the manager's part in it and its state. */
public class ShiftRequestDetailRulesTest extends ShiftRequestTestBase {

    @Test
    public void aManagerAnswersOnlyRequestsWaitingOnHerAsManagerOrAsTheirReceiver() throws Exception {
        String bobs = shiftOf("MBER_bob_bakery").get("id").getAsString();
        String alices = shiftOf("MBER_alice_bakery").get("id").getAsString();
        String waitingOnReceiver = sendRequest("bob@contoso.com", "MBER_bob_bakery", "MBER_carol_bakery", bobs, null);
        String waitingOnManager = sendRequest("carol@contoso.com", "MBER_carol_bakery", "MBER_bob_bakery", shiftOf("MBER_carol_bakery").get("id").getAsString(), null);
        // Bob accepting as receiver moves Carol's request on to the manager stage.
        api("bob@contoso.com", TEAM + "shiftRequests/" + waitingOnManager + "/swapHandoffReceiverAccept", "{}");
        String sentByHer = sendRequest("alice@contoso.com", "MBER_alice_bakery", "MBER_bob_bakery", alices, null);
        String sentToHer = sendRequest("bob@contoso.com", "MBER_bob_bakery", "MBER_alice_bakery", bobs, alices);
        HomeActivity home = openInbox("alice@contoso.com");

        // A request that is still waiting on its receiver shows no buttons and an empty status
        // line for the manager.
        assertActions(home, open(home, waitingOnReceiver), View.GONE, "");
        assertActions(home, open(home, waitingOnManager), View.VISIBLE, "Carol is waiting for your approval.");
        assertActions(home, open(home, sentByHer), View.GONE, "Waiting for Bob to respond.");
        Activity received = open(home, sentToHer);
        assertEquals("Bob is waiting for your response.", text(received, R.id.request_details_status));
        assertEquals(View.VISIBLE, visibility(received, R.id.request_details_actions));

        // Her acceptance as receiver goes to a manager; she does not approve it on the same screen.
        respond(received, true, "");
        // The server is checked first; the screen can be expected to hide the buttons only after
        // the state has changed.
        waitForState(sentToHer, "WaitingOnManager");
        waitFor("the acceptance shown", () -> visibility(received, R.id.request_details_actions) == View.GONE);
    }

    /**
     * Each check closes the detail screen and returns to home, so the next open starts again from
     * the list.
     */
    private void assertActions(HomeActivity home, Activity detail, int visibility, String status) {
        assertEquals(status, text(detail, R.id.request_details_status));
        assertEquals(visibility, visibility(detail, R.id.request_details_actions));
        detail.onBackPressed();
        returnTo(home, detail);
    }
}
