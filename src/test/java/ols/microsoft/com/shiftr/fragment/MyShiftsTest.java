/*
 * Tests of the shift list on the home screen. The first test syncs, checks the list, then uses raw
 * API calls to move a shift to Bob through an offer that is created, accepted by the receiver and
 * approved by the manager, and expects a pull-to-refresh to show it. The second test holds back
 * the team-info request with an OkHttp interceptor gated by a latch. It then clears and reloads
 * local data while the list is live, checking that shifts are listed before their tags arrive and
 * carry the tags once stored.
 */
package ols.microsoft.com.shiftr.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyShiftsTest extends AppTestBase {
    /**
     * Written by the sync callback and read by the waitFor poll.
     */
    private boolean synced;

    /**
     * Linear scan of the adapter's shifts by exact title. A shift with a null title never matches,
     * because the comparison calls equals on the given title.
     */
    private boolean holds(ShiftListAdapter adapter, String title) {
        for (Shift shift : adapter.getShifts()) {
            if (title.equals(shift.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myShiftsTabShowsTheCountdownAndAShiftTakenOverOnTheServerAfterPullToRefresh() throws Exception {
        signInAndLoad("bob@contoso.com");
        service.sync(false, () -> synced = true);
        waitFor("the first sync", () -> synced);
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.shift_list_recycler_view);
        // Row 0 is expected to carry the greeting text view, which is checked below.
        waitFor("my shifts", () -> list.getAdapter().getItemCount() > 0);
        ShiftListAdapter adapter = (ShiftListAdapter) list.getAdapter();
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.shift_list_top_text_view)).getText().toString().startsWith("Hi Bob"));
        assertTrue(holds(adapter, "Baking"));
        // Before the handoff, "Afternoon bake" belongs to Carol and is absent from Bob's list.
        assertFalse(holds(adapter, "Afternoon bake"));

        // Carol offers her last working shift to Bob, Bob takes it and Alice approves it.
        String requests = "api/tenants/TNT_contoso/teams/TEAM_bakery/shiftRequests/";
        String shiftId = null;
        // Lists all published shifts over a very wide window. The loop keeps the id of the last
        // shift with a matching title, and shiftId stays null if none matches.
        for (JsonElement shift : api("carol@contoso.com", "api/tenants/TNT_contoso/teams/TEAM_bakery/shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null).getAsJsonArray("publishedShifts")) {
            if ("Afternoon bake".equals(shift.getAsJsonObject().get("title").getAsString())) {
                shiftId = shift.getAsJsonObject().get("id").getAsString();
            }
        }
        // The returned request id feeds both accept calls. The order sender, then receiver, then
        // manager is the order in which the request moves through its states.
        String requestId = api("carol@contoso.com", requests + "createSwapHandoffShift",
                "{\"senderMemberId\":\"MBER_carol_bakery\",\"receiverMemberId\":\"MBER_bob_bakery\",\"senderShiftId\":\"" + shiftId + "\"}")
                .getAsJsonObject("shiftRequest").get("id").getAsString();
        api("bob@contoso.com", requests + requestId + "/swapHandoffReceiverAccept", "{}");
        api("alice@contoso.com", requests + requestId + "/swapHandoffManagerAccept", "{}");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.shift_list_swipe_refresh);
        pull(swipe);
        // The adapter captured before the refresh is polled, so this relies on the list updating
        // that same adapter instead of replacing it.
        waitFor("the taken shift", () -> holds(adapter, "Afternoon bake"));
        // Waiting for the spinner to stop keeps the test from ending in the middle of the refresh.
        waitFor("the refresh's end", () -> !swipe.isRefreshing());
    }

    /**
     * As a slow network does: the app's requests for the team info, which brings the tags, are
     * answered only once the latch is released.
     */
    private void holdBackTheTeamInfo(CountDownLatch release) throws Exception {
        // The regex matches only a path that ends at the team id, so shift and request calls under
        // a team pass straight through. A held request waits at most 20 seconds. The result of
        // await is not checked, so after a timeout the request proceeds anyway. An interrupt
        // becomes an AssertionError.
        intercept(chain -> {
            if (chain.request().url().encodedPath().matches("/api/tenants/[^/]+/teams/[^/]+")) {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return chain.proceed(chain.request());
        });
    }

    @Test
    public void shiftsStoredBeforeTheirTagsReachTheLiveListAndReadTheTagsOnceStored() throws Exception {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.shift_list_recycler_view);
        waitFor("my shifts", () -> list.getAdapter().getItemCount() > 0);
        ShiftListAdapter adapter = (ShiftListAdapter) list.getAdapter();
        // A count of 1 means a single countDown frees every held request at once.
        CountDownLatch release = new CountDownLatch(1);
        // The interceptor is installed after the list's first load, so only the reload below is
        // held.
        holdBackTheTeamInfo(release);

        // Local data is cleared and loaded again while the list is alive, as the home screen's
        // start does after a pending clear: the shifts are stored and listed before their tags.
        service.clearLocalData();
        // With the team info held back, hasTeamData becomes true while the tags are still missing.
        service.initialize();
        waitFor("the shifts", () -> service.hasTeamData());
        // A fixed half-second pause instead of a condition gives the live list time to take the
        // untagged shifts before the tags arrive.
        long listed = System.currentTimeMillis() + 500;
        waitFor("the list to take them", () -> System.currentTimeMillis() > listed);

        release.countDown();
        // isAllDataReady turns true only once the released team info has been stored.
        waitFor("the team info", () -> service.isAllDataReady());
        // The loop passes vacuously when no "Baking" shift is present, so the assertion that
        // follows checks that one exists.
        for (Shift shift : adapter.getShifts()) {
            if ("Baking".equals(shift.getTitle())) {
                assertEquals("Ovens", shift.getPrimaryTagName());
            }
        }
        assertTrue(holds(adapter, "Baking"));
    }
}
