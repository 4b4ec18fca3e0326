/*
 * Creates a group conversation on the server as Bob and opens it in the app. It follows the
 * toolbar's participants button to the member list and from there to the screen that adds
 * colleagues. After Carol is chosen and confirmed, the test checks the conversation's users on the
 * server as Carol. It then resumes the member list to see her row appear.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

public class ConversationMemberListTest extends AppTestBase {
    /**
     * The conversations path on the test server, used to create the conversation and later to read
     * it back.
     */
    private static final String CONVERSATIONS = "api/tenants/TNT_contoso/conversations";

    /** The names in the rows; null for the row that adds participants. */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contact_display_name);
            names.add(name == null ? null : name.getText().toString());
        }
        return names;
    }

    @Test
    public void theParticipantsAreListedAndAColleagueIsAdded() throws Exception {
        // The api helper returns the server's JSON reply, and the new conversation's id is read
        // from conversation.id.
        String id = api("bob@contoso.com", CONVERSATIONS, "{\"conversationType\":\"Group\",\"title\":\"Weekend\","
                + "\"invitees\":[{\"email\":\"alice@contoso.com\"}],\"message\":{\"text\":\"Who works Saturday?\"}}")
                .getAsJsonObject("conversation").get("id").getAsString();
        signInAndLoad("bob@contoso.com");
        Activity conversation = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, id));
        final Toolbar toolbar = (Toolbar) conversation.findViewById(R.id.toolbar);
        // The menu item can be missing until the menu is inflated, so it is checked for null
        // before visibility.
        waitFor("the participants button", () -> toolbar.getMenu().findItem(R.id.action_view_participants) != null
                && toolbar.getMenu().findItem(R.id.action_view_participants).isVisible());
        // The click goes to the view inside the item's action view, because the menu item itself
        // is not clicked here.
        toolbar.getMenu().findItem(R.id.action_view_participants).getActionView().findViewById(R.id.menu_item_view_participants).performClick();

        Activity participants = startNext(conversation);
        final RecyclerView members = (RecyclerView) participants.findViewById(R.id.member_list_recycler_view);
        waitFor("the participants", () -> members.getChildCount() > 0);
        // The first row is the add-participants row (null name), followed by the two participants.
        assertEquals(Arrays.asList(null, "Alice Adams", "Bob Brown"), names(members));

        members.getChildAt(0).performClick();
        // The member list is paused, as when the adding screen covers it, and is resumed only
        // after the server check.
        controller(participants).pause();
        Activity adding = startNext(participants);
        final RecyclerView contacts = (RecyclerView) adding.findViewById(R.id.shift_list_recycler_view);
        waitFor("the colleagues to add", () -> contacts.getChildCount() > 0);
        // Only Carol is offered, since Alice and Bob are already in the conversation.
        assertEquals(Arrays.asList("Carol Chen"), names(contacts));
        contacts.getChildAt(0).performClick();
        final Toolbar addingToolbar = (Toolbar) adding.findViewById(R.id.toolbar);
        // The next action becomes visible only once a colleague is selected.
        waitFor("the next button", () -> addingToolbar.getMenu().findItem(R.id.action_next).isVisible());
        addingToolbar.getMenu().performIdentifierAction(R.id.action_next, 0);
        waitFor("the screen to close", () -> adding.isFinishing());

        List<String> users = new ArrayList<>();
        // Read as Carol, which succeeds once she has been added. The users are expected in the
        // order they joined.
        for (JsonElement user : api("carol@contoso.com", CONVERSATIONS + "/" + id, null).getAsJsonObject("conversation").getAsJsonArray("conversationUsers")) {
            users.add(user.getAsJsonObject().get("userId").getAsString());
        }
        assertEquals(Arrays.asList("USER_bob", "USER_alice", "USER_carol"), users);
        // Resuming the list must reload it and show Carol's row.
        controller(participants).resume();
        waitFor("the new participant in the list", () -> names(members).contains("Carol Chen"));
    }
}
