/*
 * Tests of the offer-creation screen and its member picker. The pickerIntent field is set by
 * openPicker and read by pickRecipient to hand the picker's result back to the offer screen, so
 * openPicker has to run first. The first test picks a recipient by search, reopens the picker to
 * see the choice preselected, sends the offer with a reason, and checks both the opened detail
 * screen and the request stored on the server. The second test moves the shift to someone else on
 * the server after a sync, then expects the picker to close on its own.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferRequestTest extends ShiftRequestTestBase {
    /**
     * Robolectric does not route a started activity's result back by itself, so the intent kept
     * here is passed to receiveResult.
     */
    private Intent pickerIntent;

    @Test
    public void offeringAShiftToATeammateFromTheMemberPickerSendsItAndOpensTheRequest() throws Exception {
        signInAndLoad("bob@contoso.com");
        String shiftId = shiftOf("MBER_bob_bakery").get("id").getAsString();
        // The offer item of a shift's options (UIEvent 23) opens the screen in offer mode.
        Activity offer = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 24)
                .putExtra("shiftToGiveIdKey", shiftId).putExtra("shiftToCoverIdKey", 1));
        // The shift's title loads asynchronously, so the screen is polled until it is filled in.
        waitFor("the shift to give", () -> text(offer, R.id.offer_selected_item_title).length() > 0);
        // Send stays disabled until a recipient has been chosen.
        assertFalse(offer.findViewById(R.id.create_offer_send_button).isEnabled());

        // Searching "car" is expected to leave exactly one member, Carol.
        pickRecipient(offer, "car", "Carol");
        waitFor("the recipient", () -> offer.findViewById(R.id.create_offer_send_button).isEnabled());
        // Opened again, the picker starts from the chosen recipient.
        Activity picker = openPicker(offer);
        waitFor("the preselected recipient", () -> shadowOf(picker).getOptionsMenu() != null
                && shadowOf(picker).getOptionsMenu().findItem(R.id.action_next).isVisible());
        // The contact well holds exactly the one member chosen before.
        assertEquals(1, ((android.view.ViewGroup) picker.findViewById(R.id.contact_well_contacts)).getChildCount());
        picker.onBackPressed();
        // Backing out of the picker without choosing leaves Carol as the recipient.
        returnTo(offer, picker);

        ((EditText) offer.findViewById(R.id.create_offer_reason_message)).setText("Family dinner");
        offer.findViewById(R.id.create_offer_send_button).performClick();
        // Sending opens the new request's detail over the offer screen.
        Activity detail = openOver(offer);
        waitFor("the request's status", () -> text(detail, R.id.request_details_status).length() > 0);

        assertEquals("Waiting for Carol to respond.", text(detail, R.id.request_details_status));
        assertEquals("Carol Chen", text(detail, R.id.request_details_recipient_name));
        // The detail screen's objectIdKey extra carries the new request's id.
        JsonObject request = serverRequest(detail.getIntent().getStringExtra("objectIdKey"));
        // No shift was asked in return, so the stored request type is HandOff.
        assertEquals("HandOff", request.get("shiftRequestType").getAsString());
        assertEquals("MBER_bob_bakery", request.get("senderMemberId").getAsString());
        assertEquals("MBER_carol_bakery", request.get("receiverMemberId").getAsString());
        assertEquals(shiftId, request.get("shiftId").getAsString());
        assertEquals("Family dinner", request.get("senderMessage").getAsString());
    }

    @Test
    public void thePickerClosesWhenTheShiftGoesToSomeoneElseMeanwhile() throws Exception {
        signInAndLoad("bob@contoso.com");
        String shiftId = shiftOf("MBER_bob_bakery").get("id").getAsString();
        Activity offer = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 24)
                .putExtra("shiftToGiveIdKey", shiftId).putExtra("shiftToCoverIdKey", 1));
        // A one-element array lets the lambda write the flag.
        final boolean[] synced = new boolean[1];
        // The sync makes the device hold Bob's shift before the server moves it away.
        service.sync(false, () -> synced[0] = true);
        waitFor("the sync", () -> synced[0]);

        // Meanwhile an offer of the shift that Bob sent Alice from another device is approved.
        String request = sendRequest("bob@contoso.com", "MBER_bob_bakery", "MBER_alice_bakery", shiftId, null);
        api("alice@contoso.com", TEAM + "shiftRequests/" + request + "/swapHandoffReceiverAccept", "{}");
        api("alice@contoso.com", TEAM + "shiftRequests/" + request + "/swapHandoffManagerAccept", "{}");
        offer.findViewById(R.id.create_offer_recipient_details_container).performClick();
        Activity picker = openOver(offer);

        waitFor("the picker closed", picker::isFinishing);
    }

    /** Opens the member picker from the recipient field (UIEvent 30, request code 200). */
    private Activity openPicker(Activity offer) {
        offer.findViewById(R.id.create_offer_recipient_details_container).performClick();
        // Peeking leaves the started intent in place for openOver to take.
        ShadowActivity.IntentForResult started = shadowOf(offer).peekNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        pickerIntent = started.intent;
        Activity picker = openOver(offer);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.shift_list_recycler_view);
        // More than one row must be bound before the search can narrow the list.
        waitFor("the team", () -> list.getAdapter() != null && list.getChildCount() > 1);
        return picker;
    }

    /** Searches the picker, checks the one member found and goes on with Next. */
    private void pickRecipient(Activity offer, String search, String firstName) {
        Activity picker = openPicker(offer);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.shift_list_recycler_view);
        ((EditText) picker.findViewById(R.id.contact_well_search)).setText(search);
        // Exactly one row is expected after filtering.
        waitFor("the search", () -> list.getChildCount() == 1);
        // Each row's tag holds its User.
        assertEquals(firstName, ((User) list.getChildAt(0).getTag()).getFirstName());
        list.getChildAt(0).performClick();
        // Next shows once a member is checked.
        waitFor("Next", () -> shadowOf(picker).getOptionsMenu().findItem(R.id.action_next).isVisible());
        assertTrue(shadowOf(picker).clickMenuItem(R.id.action_next));

        // The chosen member goes back to the offer as the picker's result.
        shadowOf(offer).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        returnTo(offer, picker);
    }
}
