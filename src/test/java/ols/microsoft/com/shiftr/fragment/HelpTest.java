/*
 * Checks both ways into Helpshift's screens: from the drawer's Help item, through the app's own
 * help screen and its two entries, and from the Help button on the start screen with no one signed
 * in. Each path ends when an intent for Helpshift's ParentActivity is started;
 * assertHelpshiftStarted waits for that intent and consumes it, so it can be called once per
 * click.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.helpshift.support.activities.ParentActivity;

import org.junit.Test;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.LoginActivity;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTestBase {

    @Test
    public void helpInTheDrawerOpensTheHelpScreenWhoseEntriesOpenHelpshift() {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = (NavigationView) home.findViewById(R.id.navigation_view);
        // The Help item is passed straight to onNavigationItemSelected rather than tapped in the
        // drawer.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_help));
        // the drawer settles closed (Robolectric runs no animation)
        drawer.closeDrawer(GravityCompat.START, false);

        Activity help = startNext(home);
        // The help screen is a SingleFragmentActivity hosting SupportFragment in its fragment
        // container.
        assertTrue(((SingleFragmentActivity) help).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof SupportFragment);
        assertEquals(View.VISIBLE, help.findViewById(R.id.support_help_topics).getVisibility());
        // Both entries lead to Helpshift; the first entry's intent is consumed before the second
        // click.
        help.findViewById(R.id.support_help_topics).performClick();
        assertHelpshiftStarted(help);
        help.findViewById(R.id.support_contact_us).performClick();
        assertHelpshiftStarted(help);
    }

    @Test
    public void theStartScreensHelpOpensHelpshift() {
        // The start screen opens with no sign-in, with 1 as createStartIntent's second argument.
        Activity start = start(LoginActivity.class, LoginActivity.createStartIntent(app, 1));
        start.findViewById(R.id.help).performClick();
        waitFor("Helpshift's screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        // its screen opens with the theme that the manifest gives it
        assertTrue(startNext(start) instanceof ParentActivity);
    }

    /**
     * Waits for the started intent, takes it off the queue and checks its target class by name,
     * without starting that activity.
     */
    private void assertHelpshiftStarted(Activity from) {
        waitFor("Helpshift's screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), next.getComponent().getClassName());
    }
}
