package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeTeamTest extends AppTestBase {

    /**
     * The screen started last comes to the front and the one it leaves is destroyed, as on a device
     * (each step clears the task or finishes the screen): a screen left alive would go on laying out
     * its lists, and home's conversation list, asking for more with no team, would clear the data
     * again and restart the loading screen. The loading screen may be started twice in a row (the
     * cleared team data starts it too); each start clears the task, so the last one stays.
     */
    @SuppressWarnings("unchecked")
    private Activity leave(Activity from) throws Exception {
        controller(from).pause().stop().destroy();
        Intent last = shadowOf(from).getNextStartedActivity();
        while (shadowOf(from).peekNextStartedActivity() != null) {
            last = shadowOf(from).getNextStartedActivity();
        }
        return start((Class<? extends Activity>) Class.forName(last.getComponent().getClassName()), last);
    }

    @Test
    public void drawersChangeTeamLetsAliceChooseHerOtherTeamAndShowsItsShifts() throws Exception {
        signInAndLoad("alice@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        waitFor("the drawer's team", () -> "Contoso Bakery".equals(((TextView) drawer.getHeaderView(0).findViewById(R.id.user_team_name)).getText().toString()));
        assertTrue(drawer.getMenu().findItem(R.id.navigation_change_team).isVisible());
        waitForTheNetworkToSettle();

        // The drawer acts once it has closed (Robolectric doesn't run its slide, so it closes at once).
        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        drawer.getMenu().performIdentifierAction(R.id.navigation_change_team, 0);
        drawerLayout.closeDrawer(GravityCompat.START, false);

        Activity loading = leave(home);
        waitFor("the team choice", () -> shadowOf(loading).peekNextStartedActivity() != null);
        Activity choice = leave(loading);
        Spinner teams = (Spinner) choice.findViewById(R.id.team_selection_teams_dropdown);
        waitFor("the teams", () -> teams.getAdapter() != null);
        assertEquals(2, teams.getAdapter().getCount());
        assertEquals("Contoso Cafe", teams.getAdapter().getItem(1));
        waitForTheNetworkToSettle();
        teams.setSelection(1);
        waitFor("the selection", () -> teams.getSelectedItemPosition() == 1);
        choice.findViewById(R.id.team_selection_submit_team).performClick();

        Activity reloading = leave(choice);
        waitFor("the team's data", () -> shadowOf(reloading).peekNextStartedActivity() != null);
        Activity cafe = leave(reloading);
        RecyclerView list = (RecyclerView) cafe.findViewById(R.id.shift_list_recycler_view);
        waitFor("the cafe's shifts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Shift shift = ((ShiftListAdapter) list.getAdapter()).getShifts().get(0);
        assertEquals("Cafe check-in", shift.getTitle());
        assertEquals("Contoso Cafe", ((TextView) ((NavigationView) cafe.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.user_team_name)).getText().toString());
    }
}
