/*
 * Drives the conversation list's long-press dialog and the conversation screen's toolbar menu as
 * the signed-in account, then checks each choice twice: on the server, read back through another
 * account by bobIn, and on the screen. The two tests share only the list field, which the first
 * test sets once the home screen is up and which row reads, so row and longPressAndChoose work
 * only after that assignment. Server checks use waitForServer and screen checks use waitFor, and
 * each step waits for both before the next long press, so each dialog opens on a row already in
 * its updated state.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Instant;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationOptionsTest extends AppTestBase {
    /**
     * Path prefix for the conversation endpoints; a conversation id is appended to it.
     */
    private static final String CONVERSATIONS = "api/tenants/TNT_contoso/conversations/";

    /**
     * Set only by the first test; row reads it, so row and longPressAndChoose are usable only
     * there.
     */
    private RecyclerView list;

    /** Bob's side of the conversation on the server, or null once he is no longer in it. */
    private JsonObject bobIn(String conversationId) throws IOException {
        // Fetches the conversation through the api helper as another member, then returns the
        // entry whose userId is USER_bob; a null result from the loop is how the leave is
        // detected.
        JsonObject conversation = api("alice@contoso.com", CONVERSATIONS + conversationId, null).getAsJsonObject("conversation");
        for (JsonElement user : conversation.getAsJsonArray("conversationUsers")) {
            if ("USER_bob".equals(user.getAsJsonObject().get("userId").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Scans only the child views the RecyclerView has laid out and matches the name text exactly;
     * a miss returns null rather than failing, so a caller that dereferences the result throws
     * NullPointerException.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.conversation_item_conversation_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Long-presses the named row, then picks the zero-based item option in the most recent alert
     * dialog, which is the one the long press just opened.
     */
    private void longPressAndChoose(String name, int option) {
        row(name).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Opens the home screen on tab 2 and expects exactly two conversation rows, the group and a
     * direct conversation.
     */
    @Test
    public void theLongPressOptionsMuteUnmuteAndArchive() throws Exception {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 2));
        list = (RecyclerView) home.findViewById(R.id.conversation_recycler_view);
        waitFor("the conversations", () -> list.getChildCount() == 2);

        longPressAndChoose("Bakery crew", 0);
        // Item 0 on an unmuted row leads to a second dialog; item 1 there must mute for about
        // eight hours, as the window check below requires.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForServer("the mute on the server", () -> !bobIn("CONV_bakery_crew").get("muteUntilTime").isJsonNull());
        Instant until = Instant.parse(bobIn("CONV_bakery_crew").get("muteUntilTime").getAsString());
        // The window is 7 to 9 hours from the check, so an 8-hour mute set seconds earlier passes:
        // set at 12:00:00 and checked at 12:00:05, it ends at 20:00:00, inside 19:00:05 to
        // 21:00:05.
        assertTrue(until.isAfter(Instant.now().plusSeconds(7 * 3600)) && until.isBefore(Instant.now().plusSeconds(9 * 3600)));
        waitFor("the muted row", () -> row("Bakery crew").findViewById(R.id.conversation_item_mute).getVisibility() == View.VISIBLE);

        // On a muted row the same item 0 unmutes with no second dialog; the server sets
        // muteUntilTime to a past instant rather than clearing it, since the parse below needs a
        // non-null string.
        longPressAndChoose("Bakery crew", 0);
        waitForServer("the unmute on the server", () -> Instant.parse(bobIn("CONV_bakery_crew").get("muteUntilTime").getAsString()).isBefore(Instant.now()));
        waitFor("the unmuted row", () -> row("Bakery crew").findViewById(R.id.conversation_item_mute).getVisibility() == View.GONE);

        // Item 1 archives; an archived conversation leaves the list, so the count drops from 2 to
        // 1.
        longPressAndChoose("Alice Adams", 1);
        waitForServer("the archive on the server", () -> bobIn("CONV_alice_bob").get("isArchived").getAsBoolean());
        waitFor("the archived row to go", () -> list.getChildCount() == 1);
    }

    /**
     * Opens the group conversation directly and waits until the leave item is both present and
     * visible, the sign that the menu has been built for this conversation.
     */
    @Test
    public void theConversationMenuRenamesMutesAndLeaves() throws Exception {
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, "CONV_bakery_crew"));
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        waitFor("the conversation menu", () -> toolbar.getMenu().findItem(R.id.action_leave_conversation) != null
                && toolbar.getMenu().findItem(R.id.action_leave_conversation).isVisible());

        // performIdentifierAction runs the item's handler without a click; the rename dialog it
        // shows is then the latest alert dialog.
        toolbar.getMenu().performIdentifierAction(R.id.action_change_conversation_title, 0);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.conversation_title_edit_text)).setText("Morning crew");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForServer("the new name on the server", () -> "Morning crew".equals(
                api("alice@contoso.com", CONVERSATIONS + "CONV_bakery_crew", null).getAsJsonObject("conversation").get("title").getAsString()));
        waitFor("the new name on the screen", () -> "Morning crew".equals(toolbar.getTitle().toString()));

        toolbar.getMenu().performIdentifierAction(R.id.action_mute, 0);
        // Item 3 of the mute dialog mutes permanently, so the check reads isMutedPermanently
        // rather than a time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitForServer("the mute on the server", () -> bobIn("CONV_bakery_crew").get("isMutedPermanently").getAsBoolean());
        waitFor("the unmute item", () -> toolbar.getMenu().findItem(R.id.action_unmute).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_leave_conversation, 0);
        // Leaving removes the member entry, so bobIn returns null; the screen then starts the home
        // screen on tab 2.
        waitForServer("the leave on the server", () -> bobIn("CONV_bakery_crew") == null);
        waitFor("the home screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("tabPositionKey", 0));
    }
}
