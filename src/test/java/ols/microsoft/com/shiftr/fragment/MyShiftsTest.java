package ols.microsoft.com.shiftr.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;

import java.lang.reflect.Field;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyShiftsTest extends AppTestBase {
    private boolean synced;

    private boolean holds(ShiftListAdapter adapter, String title) {
        for (Shift shift : adapter.getShifts()) {
            if (title.equals(shift.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pull: the layout shows its spinner and, once the spinner's animation ends (which
     * Robolectric doesn't draw), calls its listener.
     */
    private void pull(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void myShiftsTabShowsTheCountdownAndAShiftTakenOverOnTheServerAfterPullToRefresh() throws Exception {
        signInAndLoad("bob@contoso.com");
        service.sync(false, () -> synced = true);
        waitFor("the first sync", () -> synced);
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.shift_list_recycler_view);
        waitFor("my shifts", () -> list.getAdapter().getItemCount() > 0);
        ShiftListAdapter adapter = (ShiftListAdapter) list.getAdapter();
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.shift_list_top_text_view)).getText().toString().startsWith("Hi Bob"));
        assertTrue(holds(adapter, "Baking"));
        assertFalse(holds(adapter, "Afternoon bake"));

        // Carol offers her last working shift to Bob, Bob takes it and Alice approves it.
        String requests = "api/tenants/TNT_contoso/teams/TEAM_bakery/shiftRequests/";
        String shiftId = null;
        for (JsonElement shift : api("carol@contoso.com", "api/tenants/TNT_contoso/teams/TEAM_bakery/shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null).getAsJsonArray("publishedShifts")) {
            if ("Afternoon bake".equals(shift.getAsJsonObject().get("title").getAsString())) {
                shiftId = shift.getAsJsonObject().get("id").getAsString();
            }
        }
        String requestId = api("carol@contoso.com", requests + "createSwapHandoffShift",
                "{\"senderMemberId\":\"MBER_carol_bakery\",\"receiverMemberId\":\"MBER_bob_bakery\",\"senderShiftId\":\"" + shiftId + "\"}")
                .getAsJsonObject("shiftRequest").get("id").getAsString();
        api("bob@contoso.com", requests + requestId + "/swapHandoffReceiverAccept", "{}");
        api("alice@contoso.com", requests + requestId + "/swapHandoffManagerAccept", "{}");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.shift_list_swipe_refresh);
        pull(swipe);
        waitFor("the taken shift", () -> holds(adapter, "Afternoon bake"));
        waitFor("the refresh's end", () -> !swipe.isRefreshing());
    }
}
