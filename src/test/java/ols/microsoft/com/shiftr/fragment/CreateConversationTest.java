/*
 * Covers the new-conversation screen, fragment 2 of SingleFragmentActivity, as the signed-in
 * account. The first test reads the listed colleagues, picks one, sends a first message and
 * follows the resulting intent: it checks the new conversation's members on the server as the
 * picked colleague, then starts that screen and reads the message back. The second test checks
 * that recreating the screen with search text already typed still brings the colleague list back.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateConversationTest extends AppTestBase {

    @Test
    public void aPickedColleagueAndAFirstMessageStartAConversationThatOpens() throws Exception {
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 2));
        final RecyclerView contacts = (RecyclerView) screen.findViewById(R.id.shift_list_recycler_view);
        // The adapter check comes first because the list has children only once an adapter is set.
        waitFor("the colleagues", () -> contacts.getAdapter() != null && contacts.getChildCount() > 0);
        // The message entry stays hidden until a colleague is picked; the click below must make it
        // visible.
        View message = screen.findViewById(R.id.member_picker_comment_entry_container);
        assertEquals(View.GONE, message.getVisibility());
        List<String> names = new ArrayList<>();
        View carol = null;
        for (int i = 0; i < contacts.getChildCount(); i++) {
            TextView name = (TextView) contacts.getChildAt(i).findViewById(R.id.contact_display_name);
            names.add(name.getText().toString());
            if (name.getText().toString().equals("Carol Chen")) {
                carol = contacts.getChildAt(i);
            }
        }
        // The signed-in account does not list itself, so exactly two names appear, in this order.
        assertEquals(Arrays.asList("Alice Adams", "Carol Chen"), names);
        // carol stays null if the name is missing, but the list assertion above fails first in
        // that case.
        carol.performClick();
        assertEquals(View.VISIBLE, message.getVisibility());

        ((EditText) screen.findViewById(R.id.comment_entry_text)).setText("Can you take Sunday?");
        screen.findViewById(R.id.comment_entry_send).performClick();
        // Sending starts the conversation screen and finishes this one, which the isFinishing
        // check confirms.
        waitFor("the new conversation", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        String id = next.getStringExtra("objectIdKey");
        // The next screen is fragment 1 of the same activity, opened on the new conversation's id
        // from objectIdKey.
        assertEquals(1, next.getIntExtra("startFragmentKey", 0));
        assertTrue(screen.isFinishing());

        // The members are compared as an ordered list, so the server must return USER_bob before
        // USER_carol.
        JsonObject conversation = api("carol@contoso.com", "api/tenants/TNT_contoso/conversations/" + id, null).getAsJsonObject("conversation");
        List<String> users = new ArrayList<>();
        for (JsonElement user : conversation.getAsJsonArray("conversationUsers")) {
            users.add(user.getAsJsonObject().get("userId").getAsString());
        }
        assertEquals(Arrays.asList("USER_bob", "USER_carol"), users);
        // startNext launches the activity the picker started, so the message is read from the real
        // conversation screen.
        Activity opened = startNext(screen);
        final RecyclerView messages = (RecyclerView) opened.findViewById(R.id.comment_recycler_view);
        waitFor("the new conversation's message", () -> messages.getChildCount() == 1);
        assertEquals("Can you take Sunday?", ((TextView) messages.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void aSearchTypedBeforeTheScreenIsRebuiltKeepsTheScreenUp() {
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 2));
        // The search text is typed only after the first load, so the recreated screen starts with
        // text in the field.
        waitFor("the colleagues", () -> ((RecyclerView) screen.findViewById(R.id.shift_list_recycler_view)).getChildCount() > 0);
        ((EditText) screen.findViewById(R.id.contact_well_search)).setText("c");

        // Rebuilt, as on a turn, the screen gets the search text back before its colleagues.
        Activity rebuilt = controller(screen).recreate().get();
        // Passes only if the rebuilt list gets an adapter and rows even though the restored search
        // text arrives first.
        final RecyclerView contacts = (RecyclerView) rebuilt.findViewById(R.id.shift_list_recycler_view);
        waitFor("the colleagues again", () -> contacts.getAdapter() != null && contacts.getChildCount() > 0);
    }
}
