/*
 * Exercises the network service against the test server from AppTestBase: sign-in, failed calls
 * reported as NetworkError codes, syncing notifications, and the data reset caused by a
 * notification that does not parse. Callbacks only store their results in fields, and each test
 * polls those fields with waitFor because the calls complete later. Tests that change the base URL
 * then build a new service with newService. The last test points the service at a local HTTP
 * server that always sends one fixed body.
 */
package ols.microsoft.com.shiftr.service;

import android.content.Intent;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.callback.InviteErrorCallback;
import ols.microsoft.com.shiftr.callback.listener.LoginCallback;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.notification.NotificationWrapper;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The network layer against the server replacement. */
public class NetworkServiceTest extends AppTestBase {
    /**
     * Each field stays null until its callback runs, which is what the waitFor conditions check.
     */
    private UserResponse loggedIn;
    private NetworkError error;
    private List<NotificationWrapper> synced;
    private Boolean reset;
    private String syncKey;

    /**
     * Signs in as an OrgID account. Network errors are stored and reported as handled by returning
     * true, and any other error fails the test by throwing.
     */
    private void signIn(String upn) {
        service.signIn(null, AccountType.OrgID, upn, new LoginCallback() {
            @Override
            public void onLoginSuccess(UserResponse user) {
                loggedIn = user;
            }

            @Override
            public boolean onNetworkError(NetworkError networkError) {
                error = networkError;
                return true;
            }

            @Override
            public void onAlreadyLoggedIn() {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Stores the notifications with the next sync key, or the parseFailed flag when the data is
     * reset.
     */
    private SyncCallback syncCallback() {
        return new SyncCallback() {
            @Override
            public void onSynced(List<NotificationWrapper> notifications, String nextSyncKey) {
                synced = notifications;
                syncKey = nextSyncKey;
            }

            @Override
            public void onDataReset(boolean parseFailed) {
                reset = parseFailed;
            }
        };
    }

    @Test
    public void signInLocatesThenLogsInAndStoresTheUserAndServiceUrl() {
        // The base URL is first set to a localhost form of the server's port; after sign-in it
        // must equal the URL the server reports.
        SessionManager.getInstance().setBaseUrl("http://localhost:" + server.getPort() + "/");
        service = newService();
        signIn("bob@contoso.com");
        waitFor("login", () -> loggedIn != null);

        SessionManager session = SessionManager.getInstance();
        // The user id from the response is also stored in the session, together with the UPN.
        assertEquals("USER_bob", loggedIn.userId);
        assertEquals("bob@contoso.com", session.getCurrentUser().mUpn);
        assertEquals("USER_bob", session.getCurrentUserId());
        assertEquals(server.getUrl(), session.getBaseUrl());
    }

    @Test
    public void failedCallsReachTheCallbackAsNetworkErrorsWithTheirCode() {
        // An account the server rejects yields a NetworkError carrying the UserNotLicensed code.
        signIn("nobody@contoso.com");
        waitFor("the login error", () -> error != null);
        assertTrue(error.containsErrorCode("UserNotLicensed"));

        // Cleared so the later wait sees only the invite error.
        error = null;
        signIn("bob@contoso.com");
        waitFor("login", () -> loggedIn != null);
        service.getInvite("inv_unknown", new InviteErrorCallback() {
            @Override
            public void onInvite(InviteResponse invite) {
            }

            @Override
            public boolean onNetworkError(NetworkError networkError) {
                error = networkError;
                return true;
            }
        });
        waitFor("the invite error", () -> error != null);
        assertTrue(error.containsErrorCode("InviteNotFound"));
    }

    @Test
    public void syncHandsOnTheParsedNotifications() throws Exception {
        signIn("bob@contoso.com");
        waitFor("login", () -> loggedIn != null);
        // The first sync, with an empty key, supplies the key that the second sync starts from.
        service.syncData(true, false, "", syncCallback());
        waitFor("the first sync", () -> syncKey != null);
        // Reset so the later wait ends on the second sync's result.
        synced = null;
        // Alice, on another device, writes in the bakery crew conversation.
        api("alice@contoso.com", "api/tenants/TNT_contoso/conversations/CONV_bakery_crew/messages",
                "{\"id\":\"MSG_1\",\"text\":\"Ovens are hot\"}");

        service.syncData(true, false, syncKey, syncCallback());
        waitFor("sync", () -> synced != null);
        NotificationWrapper message = null;
        // Keeps the last notification whose method is new_user_message and ignores the rest of the
        // batch.
        for (NotificationWrapper wrapper : synced) {
            if ("new_user_message".equals(wrapper.method)) {
                message = wrapper;
            }
        }
        assertNotNull(message);
        assertEquals("Ovens are hot", message.params.getAsJsonObject("message").get("text").getAsString());
    }

    @Test
    public void aNotificationThatDoesNotParseResetsTheData() throws Exception {
        signIn("bob@contoso.com");
        waitFor("login", () -> loggedIn != null);
        // A loopback server on a free port answers every path with a notification list whose only
        // entry is not valid JSON, plus a next sync key.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "{\"notifications\":[\"{not json\"],\"nextSyncKey\":\"2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            SessionManager.getInstance().setBaseUrl("http://127.0.0.1:" + broken.getAddress().getPort() + "/");
            service = newService();
            service.syncData(true, false, "1", syncCallback());
            waitFor("the reset", () -> reset != null);
            // parseFailed must be true, showing that the reset came from the entry that did not
            // parse.
            assertTrue(reset);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            broken.stop(0);
        }
    }
}
