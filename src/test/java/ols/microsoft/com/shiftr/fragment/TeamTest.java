/*
 * Checks the team roster as Alice. It lists four members, with Alice's own row first, Bob's
 * positions, and a status marker only on Dana, who is invited. Opening Bob leads to his profile,
 * which lists only his shifts and has a message action that starts a conversation with Bob's user
 * preselected. Opening Alice's own row starts a different profile screen. Dana's profile shows its
 * empty-message row and hides the message action. Each new screen is reached by clicking a row and
 * then starting the activity the click asked for.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeamTest extends AppTestBase {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void teamRosterOpensAMembersPositionsAndShiftsWhoseMessageButtonStartsAConversation() {
        signInAndLoad("alice@contoso.com");
        Activity roster = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 17));
        RecyclerView list = (RecyclerView) roster.findViewById(R.id.team_list_recycler_view);
        // Four children means every member's row is laid out; child 0 is Alice herself.
        waitFor("the members", () -> list.getChildCount() == 4);
        assertEquals("Bob Brown", text(list.getChildAt(1), R.id.contact_display_name));
        assertEquals("Ovens", text(list.getChildAt(1), R.id.contact_tags));
        // The status marker stays hidden for Bob and shows only for Dana.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.member_status).getVisibility());
        assertEquals("Dana Diaz", text(list.getChildAt(3), R.id.contact_display_name));
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.member_status).getVisibility());

        list.getChildAt(1).performClick();
        Intent profileIntent = shadowOf(roster).peekNextStartedActivity();
        // A teammate's row asks for fragment key 19, while Alice's own row asks for 15.
        assertEquals(19, profileIntent.getIntExtra("startFragmentKey", 0));
        Activity profile = startNext(roster);
        RecyclerView shifts = (RecyclerView) profile.findViewById(R.id.shift_list_recycler_view);
        waitFor("Bob's shifts", () -> shifts.getAdapter() != null && !((ShiftListAdapter) shifts.getAdapter()).getShifts().isEmpty());
        // The profile's first list item carries Bob's positions; the shift rows after it must all
        // be his.
        assertEquals("Ovens", text(shifts.getChildAt(0), R.id.profile_positions));
        for (Shift shift : ((ShiftListAdapter) shifts.getAdapter()).getShifts()) {
            assertEquals("MBER_bob_bakery", shift.getMemberId());
        }

        Toolbar toolbar = (Toolbar) profile.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_message).isVisible());
        toolbar.getMenu().findItem(R.id.action_message).getActionView().findViewById(R.id.menu_item_message).performClick();
        Intent conversation = shadowOf(profile).getNextStartedActivity();
        // The conversation is preselected with Bob's user id, which is not the same as his team
        // member id.
        assertEquals(2, conversation.getIntExtra("startFragmentKey", 0));
        assertEquals(Collections.singletonList("USER_bob"), conversation.getStringArrayListExtra("preselectedUserIdsKey"));
    }

    @Test
    public void myOwnRowOpensMyProfileAndAnInvitedMemberCannotBeMessaged() {
        signInAndLoad("alice@contoso.com");
        Activity roster = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 17));
        RecyclerView list = (RecyclerView) roster.findViewById(R.id.team_list_recycler_view);
        waitFor("the members", () -> list.getChildCount() == 4);
        list.getChildAt(0).performClick();
        // Alice's own row starts a screen with a different fragment key from the teammate profile
        // checked above.
        assertEquals(15, shadowOf(roster).getNextStartedActivity().getIntExtra("startFragmentKey", 0));

        list.getChildAt(3).performClick();
        Activity dana = startNext(roster);
        RecyclerView shifts = (RecyclerView) dana.findViewById(R.id.shift_list_recycler_view);
        // Dana's profile shows the empty-message row in place of a message action.
        waitFor("Dana's profile", () -> shifts.getChildCount() > 0
                && shifts.getChildAt(0).findViewById(R.id.no_chat_empty_message).getVisibility() == View.VISIBLE);
        assertFalse(((Toolbar) dana.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_message).isVisible());
    }
}
