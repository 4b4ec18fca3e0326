/*
 * Checks the requests tab of the home screen. Eleven pending requests load as a page of ten under
 * a header, and scrolling to the end fetches the eleventh. Opening an unread request marks Bob as
 * a reader on the server, and back on the list its unread marker is hidden. When there are no
 * requests, the empty state is shown with an animation.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;

import org.junit.Test;

import microsoft.com.shiftr.model.ShiftRequest;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ShiftRequestListTest extends ShiftRequestTestBase {

    @Test
    public void theRequestsTabPagesByCursorHighlightsUnreadRequestsAndSendsTheReadState() throws Exception {
        String shiftId = shiftOf("MBER_carol_bakery").get("id").getAsString();
        // Eleven is one more than a page of ten, so the second page adds exactly one row: ten rows
        // plus the header make 11, then 12.
        for (int i = 0; i < 11; i++) {
            sendRequest("carol@contoso.com", "MBER_carol_bakery", "MBER_bob_bakery", shiftId, null);
        }
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 1));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.request_list_recycler_view);

        // A page of ten under the "In progress" header; the end of the list fetches the next page.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        // Scrolling to position 10, the last loaded item, is what triggers the fetch of the next
        // page.
        list.scrollToPosition(10);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(0);
        // Waiting for more than one child makes sure a request row is laid out beneath the header
        // at child 0.
        waitFor("the top of the list", () -> list.getChildCount() > 1);

        // Child 0 is the header, so child 1 is the first request.
        View first = list.getChildAt(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.shift_request_list_item_unread_indicator).getVisibility());
        // Each request row carries its ShiftRequest as the view tag, which gives the id to look
        // for later.
        String requestId = ((ShiftRequest) first.getTag()).getId();
        first.performClick();
        Activity detail = openOver(home);
        waitFor("the read state on the server", () -> readBy("MBER_bob_bakery", requestId));
        detail.onBackPressed();
        returnTo(home, detail);
        // A read row hides its marker as INVISIBLE, not GONE, and the row is looked up by id again
        // because the list rebinds after the return.
        waitFor("the row shown read", () -> row(list, requestId) != null
                && row(list, requestId).findViewById(R.id.shift_request_list_item_unread_indicator).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theRequestsTabThatTheHomeScreenOpensOnFadesItsEmptyStateIn() {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 1));
        View empty = home.findViewById(R.id.shift_request_list_empty_view);
        waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);

        View content = empty.findViewById(R.id.empty_state_content);
        assertFalse(shadowOf(content).getAnimations().isEmpty());
    }

    /**
     * True once any entry in the request's memberReads on the server names the member.
     */
    private boolean readBy(String memberId, String requestId) {
        for (JsonElement read : serverRequest(requestId).getAsJsonArray("memberReads")) {
            if (memberId.equals(read.getAsJsonObject().get("memberId").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
