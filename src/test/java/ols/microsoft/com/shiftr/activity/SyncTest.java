/*
 * Each test signs Bob in and opens a screen, then brings the server and the device together. The
 * first posts a message as Alice through the api helper and pauses and resumes the home screen so
 * it syncs. The second drains the services the app asked to start, runs the registration service
 * by hand and waits for the session to hold a registration id. Results are awaited with waitFor
 * because the work finishes asynchronously.
 */
package ols.microsoft.com.shiftr.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.RegistrationIntentService;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changes made on the server reach the screen in front when it syncs, and the device registers
 * for push messages with the server.
 */
public class SyncTest extends AppTestBase {

    @Test
    public void aMessageSentOnTheServerReachesTheConversationListWhenItIsShownAgain() throws Exception {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 2));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.conversation_recycler_view);
        // The list must first hold the seed's two conversations, so the change made below is what
        // the resync brings in.
        waitFor("the conversations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Alice posts into the bakery crew conversation through the server API, outside the app.
        api("alice@contoso.com", "api/tenants/TNT_contoso/conversations/CONV_bakery_crew/messages",
                "{\"id\":\"MSG_sync_test\",\"text\":\"Fresh rolls at seven.\"}");
        controller(home).pause().resume();
        waitFor("the new message in the list", () -> previewsOf(list).contains("Fresh rolls at seven."));
    }

    @Test
    public void theDeviceRegistersForPushMessagesWithTheServer() {
        signInAndLoad("bob@contoso.com");
        start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        Intent registration;
        // Started services are queued in order, so this pops entries until it reaches the
        // registration service's intent. If the queue runs out first, it stops at null.
        do {
            registration = shadowOf(app).getNextStartedService();
        } while (registration != null && !registration.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
        assertTrue(registration != null);

        // Robolectric does not run started services on its own, so the test creates this one and
        // calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        waitFor("the registration", () -> SessionManager.getInstance().getRegistrationId() != null);
        // Ids issued by the test server begin with "REG_".
        assertTrue(SessionManager.getInstance().getRegistrationId().startsWith("REG_"));
    }

    /**
     * Joins the preview text of the rows currently laid out, one per line. Rows not attached to
     * the RecyclerView are left out, so a contains check sees only those rows.
     */
    private static String previewsOf(RecyclerView list) {
        StringBuilder previews = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            previews.append(((TextView) row.findViewById(R.id.conversation_item_preview_message)).getText()).append('\n');
        }
        return previews.toString();
    }
}
