/*
 * openConversationsTab starts HomeActivity on its conversations tab and keeps the activity and its
 * RecyclerView in fields. The rows and pull-to-refresh helpers then work on those fields, so it
 * must run first. Each test changes data on the server through the api helper, then refreshes,
 * scrolls or reopens the tab. It then waits until the laid-out rows or the adapter count match.
 */
package ols.microsoft.com.shiftr.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;

public class ConversationListTest extends AppTestBase {
    /**
     * The conversations path on the test server, shared by the create, message and leave calls.
     */
    private static final String CONVERSATIONS = "api/tenants/TNT_contoso/conversations";

    private HomeActivity home;
    private RecyclerView list;

    private void openConversationsTab() {
        // A new HomeActivity is started on each call, so calling it twice gives a fresh screen
        // with its own list.
        home = start(HomeActivity.class, HomeActivity.createIntent(app, 2));
        list = (RecyclerView) home.findViewById(R.id.conversation_recycler_view);
        waitFor("the conversation list", () -> list.getAdapter() != null);
    }

    /**
     * Reads the TextView with the given id from each row currently laid out. Rows outside the
     * layout are not included.
     */
    private List<String> rows(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Pulls the list down, as the user's swipe does once it is far enough. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.conversation_list_swipe_refresh);
        // The refresh listener sits in SwipeRefreshLayout's private mListener field. It is read by
        // reflection and invoked directly, which skips the drag gesture. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void createConversation(String upn, String inviteeEmail, String text) throws Exception {
        // The e-mail and text are placed in the JSON unescaped, so they must contain no quote or
        // backslash.
        api(upn, CONVERSATIONS, "{\"invitees\":[{\"email\":\"" + inviteeEmail + "\"}],\"message\":{\"text\":\"" + text + "\"}}");
    }

    @Test
    public void theTabListsTheConversationsAndPullToRefreshBringsNewMessages() throws Exception {
        signInAndLoad("bob@contoso.com");
        openConversationsTab();
        waitFor("two conversations", () -> list.getChildCount() == 2);
        // The seed gives Bob two conversations, expected in this order.
        assertEquals(Arrays.asList("Bakery crew", "Alice Adams"), rows(R.id.conversation_item_conversation_name));

        api("carol@contoso.com", CONVERSATIONS + "/CONV_bakery_crew/messages", "{\"text\":\"Oven 2 is fixed\"}");
        pullToRefresh();
        // After the refresh, the first row's preview must show Carol's new message.
        waitFor("the new message", () -> rows(R.id.conversation_item_preview_message).get(0).contains("Oven 2 is fixed"));
        // A message from someone else marks the conversation unread, and the empty view stays
        // hidden while rows exist.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.conversation_item_unread_indicator).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.conversation_list_empty_view).getVisibility());
    }

    @Test
    public void theEmptyTextShowsOnlyWhileThereAreNoConversations() throws Exception {
        // Carol leaves the seed's bakery crew conversation before she signs in, so her tab starts
        // with none.
        api("carol@contoso.com", CONVERSATIONS + "/CONV_bakery_crew/leaveConversation", "{}");
        signInAndLoad("carol@contoso.com");
        openConversationsTab();
        View empty = home.findViewById(R.id.conversation_list_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Bob starts a conversation with Carol on the server. Only the refresh brings it in, and
        // then the empty view must hide.
        createConversation("bob@contoso.com", "carol@contoso.com", "Can you open tomorrow?");
        pullToRefresh();
        waitFor("the new conversation", () -> list.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void moreConversationsLoadOnScrollAndAreKeptForTheNextVisit() throws Exception {
        // Ten new conversations for Bob plus his two from the seed make 12. The first page holds
        // 10, and scrolling to position 9 must load the remaining 2.
        for (int i = 0; i < 10; i++) {
            createConversation("alice@contoso.com", "bob@contoso.com", "Note " + i);
        }
        signInAndLoad("bob@contoso.com");
        openConversationsTab();
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 12);

        // A second, new screen must again reach 12 items, not just the first page of 10.
        openConversationsTab();
        waitFor("the stored conversations", () -> list.getAdapter().getItemCount() == 12);
    }
}
