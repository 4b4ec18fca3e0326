/*
 * Signs in by email with an account that belongs to two teams and picks the second team on the
 * team-selection screen. It then checks that home opens with that team's data: the drawer names
 * the team and the session holds the member id for that team. It also reads the app's database,
 * which should hold the chosen team's shift, note and time-off reason.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoadingDataTest extends LoginTestBase {

    @Test
    public void withTwoTeamsTheChosenTeamsDataIsLoadedBeforeHome() {
        Activity email = emailScreen("alice@contoso.com");
        email.findViewById(R.id.submit_phone_or_email).performClick();

        Activity choice = next(next(email));
        Spinner teams = (Spinner) choice.findViewById(R.id.team_selection_teams_dropdown);
        waitFor("the teams", () -> teams.getAdapter() != null);
        assertEquals("Contoso Cafe", teams.getAdapter().getItem(1));
        // The network is left to settle before the selection changes, so work started for the
        // default team finishes first.
        waitForTheNetworkToSettle();
        teams.setSelection(1);
        choice.findViewById(R.id.team_selection_submit_team).performClick();

        // Two screens are started after the choice, and home is the second.
        Activity home = next(next(choice));
        assertEquals(HomeActivity.class, home.getClass());
        TextView team = (TextView) ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.user_team_name);
        waitFor("the team in the drawer", () -> "Contoso Cafe".equals(team.getText().toString()));
        assertEquals("MBER_alice_cafe", SessionManager.getInstance().getMemberId());
        // A separate helper opens the database file by its resource name, so the check reads what
        // the app stored rather than the app's own session.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(app, app.getString(R.string.database_name), null).getReadableDatabase();
        DaoSession data = new DaoMaster(db).newSession();
        // Both teams are stored, but only one shift is present, the chosen team's shift titled
        // Cafe check-in.
        assertEquals(2, data.getTeamDao().count());
        assertNotNull(data.getMemberDao().load("MBER_alice_cafe"));
        List<Shift> shifts = data.getShiftDao().loadAll();
        assertEquals(1, shifts.size());
        assertEquals("Cafe check-in", shifts.get(0).getTitle());
        assertEquals(1, data.getNoteDao().count());
        assertEquals(1, data.getTimeOffReasonDao().count());
    }
}
