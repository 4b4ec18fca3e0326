/*
 * Drives the data service through sign-in, syncs and a failing sync, then checks what ends up in
 * the local greenDAO database and the session. Every test signs in and loads first. Each sync
 * reports completion through a callback that sets the finished flag, and waitFor polls that flag
 * because the sync ends asynchronously. The second test changes data through api calls made as
 * other users between two syncs, so only the sync can carry that change into the database. The
 * third points the session's base URL at a local HTTP server whose reply holds a notification that
 * is not JSON.
 */
package ols.microsoft.com.shiftr.service;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftDao;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The real data service against the server replacement, read back from its database. */
public class ShiftrDataServiceTest extends AppTestBase {
    /**
     * Set by the sync callbacks and polled by waitFor. It must go back to false before a second
     * sync, or the wait would pass at once on the first sync's value.
     */
    private boolean finished;

    /**
     * Reads a shift by id straight from the local database. greenDAO's unique() gives null when no
     * row matches.
     */
    private Shift shift(String id) {
        return database().getShiftDao().queryBuilder().where(ShiftDao.Properties.Id.eq(id)).unique();
    }

    @Test
    public void signInAndTheFirstLoadStoreTheTeamMembersShiftsAndNotes() {
        signInAndLoad("bob@contoso.com");

        DaoSession db = database();
        assertEquals("TEAM_bakery", SessionManager.getInstance().getTeamId());
        assertEquals("Contoso Bakery", db.getTeamDao().load("TEAM_bakery").getName());
        // These counts come from the bakery team's data as served: 4 members, 5 of Bob's shifts,
        // and one break on the first of them.
        assertEquals(4, db.getMemberDao().queryBuilder().count());
        List<Shift> bobs = db.getShiftDao().queryBuilder().where(ShiftDao.Properties.MemberId.eq("MBER_bob_bakery")).list();
        assertEquals(5, bobs.size());
        assertEquals(1, bobs.get(0).getBreaks().size());
        assertTrue(db.getNoteDao().queryBuilder().count() > 0);
    }

    @Test
    public void aShiftChangedOnTheServerReachesTheDatabaseThroughSync() throws Exception {
        signInAndLoad("bob@contoso.com");
        // The first sync runs before anything changes, so the later sync has only the handoff to
        // bring in.
        service.sync(false, () -> finished = true);
        waitFor("the first sync", () -> finished);

        // Carol offers a shift to Alice, Alice takes it and approves it as the manager.
        String shiftId = null;
        // The 2000–2100 window lists every published shift. If Carol has several, the loop keeps
        // the last one.
        JsonObject shifts = api("carol@contoso.com", "api/tenants/TNT_contoso/teams/TEAM_bakery/shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null);
        for (JsonElement shift : shifts.getAsJsonArray("publishedShifts")) {
            if ("MBER_carol_bakery".equals(shift.getAsJsonObject().get("memberId").getAsString())) {
                shiftId = shift.getAsJsonObject().get("id").getAsString();
            }
        }
        final String offered = shiftId;
        // Before the handoff the local copy must be Active. If the shift were not stored, shift()
        // would return null and this line would throw.
        assertEquals("Active", shift(offered).getShiftState());
        String requests = "api/tenants/TNT_contoso/teams/TEAM_bakery/shiftRequests/";
        String requestId = api("carol@contoso.com", requests + "createSwapHandoffShift",
                "{\"senderMemberId\":\"MBER_carol_bakery\",\"receiverMemberId\":\"MBER_alice_bakery\",\"senderShiftId\":\"" + shiftId + "\"}")
                .getAsJsonObject("shiftRequest").get("id").getAsString();
        // The receiver accepts before the manager approves. The calls keep that order.
        api("alice@contoso.com", requests + requestId + "/swapHandoffReceiverAccept", "{}");
        api("alice@contoso.com", requests + requestId + "/swapHandoffManagerAccept", "{}");

        finished = false;
        service.sync(false, () -> finished = true);
        waitFor("the sync", () -> finished);
        // The state is polled on its own because the test does not rely on the sync callback
        // coming after the write.
        waitFor("the stored change", () -> !"Active".equals(shift(offered).getShiftState()));
        List<Shift> alices = database().getShiftDao().queryBuilder().where(ShiftDao.Properties.MemberId.eq("MBER_alice_bakery")).list();
        // Six counts the handed-off shift among Alice's stored shifts.
        assertEquals(6, alices.size());
    }

    @Test
    public void aNotificationThatDoesNotParseClearsTheLocalData() throws Exception {
        signInAndLoad("bob@contoso.com");
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The notifications array holds a string that does not parse as JSON, next to a valid
            // nextSyncKey.
            byte[] body = "{\"notifications\":[\"{not json\"],\"nextSyncKey\":\"2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is sent in the headers before the body is written, so it must equal the
            // byte count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // The URL is set before newService, so the rebuilt service's sync goes to the local
            // server.
            SessionManager.getInstance().setBaseUrl("http://127.0.0.1:" + broken.getAddress().getPort() + "/");
            service = newService();
            service.sync(false, () -> finished = true);
            waitFor("the sync", () -> finished);
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            broken.stop(0);
        }
        // The clearing happens after the sync, so the test polls for an empty shift table.
        waitFor("the cleared data", () -> database().getShiftDao().queryBuilder().count() == 0);
        assertNull(SessionManager.getInstance().getTeamId());
        assertFalse(service.isAllDataReady());
    }
}
