/*
 * Robolectric tests of the conversation message screen, run against the test server. Each test
 * signs in a seeded user, starts an activity, and uses waitFor to poll until the recycler view
 * holds the expected number of items before it checks the text of the rows. The messages field is
 * set inside each test, and the row and text helpers read from it, so they work only after the
 * screen's recycler view has been captured. hasRead checks read state on the server by calling the
 * API directly instead of going through the app.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessageListTest extends AppTestBase {
    /**
     * Path prefix shared by conversation creation, the message posts under a conversation, and the
     * single-conversation read in hasRead.
     */
    private static final String CONVERSATIONS = "api/tenants/TNT_contoso/conversations";

    private RecyclerView messages;

    private View row(int position) {
        // The row must already be laid out, because findViewHolderForAdapterPosition returns null
        // for a position that has no bound view holder.
        return messages.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Fetches the conversation as the given user and scans its conversationUsers for userId. A
     * user counts as having read it once userLastReadTime is no longer JSON null. A user missing
     * from the list gives false.
     */
    private boolean hasRead(String upn, String conversationId, String userId) throws IOException {
        JsonObject conversation = api(upn, CONVERSATIONS + "/" + conversationId, null).getAsJsonObject("conversation");
        for (JsonElement user : conversation.getAsJsonArray("conversationUsers")) {
            if (userId.equals(user.getAsJsonObject().get("userId").getAsString())) {
                return !user.getAsJsonObject().get("userLastReadTime").isJsonNull();
            }
        }
        return false;
    }

    @Test
    public void aTappedConversationShowsItsMessagesIsMarkedReadAndShowsWhoHasSeenAMessage() throws Exception {
        signInAndLoad("carol@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 2));
        final RecyclerView conversations = (RecyclerView) home.findViewById(R.id.conversation_recycler_view);
        // Carol's list is expected to hold exactly one conversation, so clicking child 0 opens
        // that one.
        waitFor("the conversation list", () -> conversations.getChildCount() == 1);
        conversations.getChildAt(0).performClick();
        // startNext brings up the activity that the click asked the home screen to start.
        Activity screen = startNext(home);
        messages = (RecyclerView) screen.findViewById(R.id.comment_recycler_view);
        // The fragment sets the adapter later, so the null check must come before the count is
        // read.
        waitFor("the messages", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 2);
        assertEquals("Thanks, I'll make room in the store room.", text(0, R.id.message_text));
        assertEquals("Alice Adams", text(1, R.id.message_commenter));
        // The read mark reaches the server asynchronously, so this polls the server until Carol
        // shows as having read the conversation.
        waitForServer("the read state on the server", () -> hasRead("carol@contoso.com", "CONV_bakery_crew", "USER_carol"));

        // Bob has read the newest message, Alice only hers, the older one.
        assertEquals("Seen by Bob Brown", text(0, R.id.user_seen));
        // The older message's seen label is hidden until its row is tapped.
        assertEquals(View.GONE, row(1).findViewById(R.id.user_seen).getVisibility());
        row(1).performClick();
        // Tapping the row reveals all readers of that message, both names in one label.
        waitFor("the tapped message's readers", () -> text(1, R.id.user_seen).equals("Seen by Alice Adams, Bob Brown"));
    }

    @Test
    public void olderMessagesLoadWhenScrolledToTheOldest() throws Exception {
        // Alice creates a conversation with Bob holding "Message 0". The loop then posts messages
        // 1 to 54, so the conversation holds 55 messages in all.
        String id = api("alice@contoso.com", CONVERSATIONS, "{\"invitees\":[{\"email\":\"bob@contoso.com\"}],\"message\":{\"text\":\"Message 0\"}}")
                .getAsJsonObject("conversation").get("id").getAsString();
        for (int i = 1; i < 55; i++) {
            api("alice@contoso.com", CONVERSATIONS + "/" + id + "/messages", "{\"text\":\"Message " + i + "\"}");
        }
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, id));
        messages = (RecyclerView) screen.findViewById(R.id.comment_recycler_view);
        // The first page holds only the newest 50, which leaves 5 older messages on the server.
        waitFor("the newest page", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 50);
        // Position 49 is the last item loaded, so scrolling there makes the screen load the older
        // page. With 5 more messages the count reaches 55.
        messages.scrollToPosition(49);
        waitFor("the older messages with the newer ones", () -> messages.getAdapter().getItemCount() == 55);
    }

    @Test
    public void aConversationTheUserIsNotInLeadsBackToTheConversationsTab() {
        signInAndLoad("carol@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, "CONV_alice_bob"));
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still receives it.
        waitFor("the way back", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The default of 0 in getIntExtra makes the check fail if the tab extra is absent.
        assertEquals(2, home.getIntExtra("tabPositionKey", 0));
    }
}
