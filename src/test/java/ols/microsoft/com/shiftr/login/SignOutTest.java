/*
 * Covers two ways a signed-in session ends. Logging out from the drawer must return to the login
 * start screen with the session ended and the team table empty. A lapsed sign-in is simulated by
 * swapping the sign-in wrapper's static instance for one that cancels silent token requests. A
 * request that meets the cancellation raises a re-sign-in dialog, and once the flag allows success
 * and the dialog's positive button is pressed, the held request must go through.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthAccount;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthTicketCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import microsoft.com.shiftr.model.DaoMaster;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.LoginActivity;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignOutTest extends LoginTestBase {

    @Test
    public void logoutInTheDrawerSignsOutClearsTheDataAndReturnsToTheStartScreen() {
        signInAndLoad("bob@contoso.com");
        // The drawer lives in HomeActivity, so it is started after signing in and left to finish
        // its network loading before logging out.
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        waitForTheNetworkToSettle();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Opening and closing with animation off means no animation has to run before the menu
        // action and the check that follows.
        drawerLayout.openDrawer(GravityCompat.START, false);
        drawer.getMenu().performIdentifierAction(R.id.navigation_logout, 0);
        drawerLayout.closeDrawer(GravityCompat.START, false);

        // Logging out leaves HomeActivity for LoginActivity showing the existing-user button.
        Activity start = next(home);
        assertEquals(LoginActivity.class, start.getClass());
        assertTrue(start.findViewById(R.id.existing_user_button).isShown());
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // Opens the database file by the app's configured name to check that no teams remain.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(app, app.getString(R.string.database_name), null).getReadableDatabase();
        assertEquals(0, new DaoMaster(db).newSession().getTeamDao().count());
    }

    /** The sign-in wrapper as it is when the account's sign-in has lapsed: it asks the user again. */
    private static class LapsedSignIn extends O365Auth {
        /**
         * Set by the test only once the dialog is up, so the first requests are cancelled and the
         * retry succeeds.
         */
        boolean signedIn;

        /**
         * Until signedIn is set, every silent token request is cancelled; after that it succeeds
         * with a ticket string built from the account's UPN.
         */
        @Override
        public void acquireTokenSilent(AuthAccount account, String resourceId, AuthTicketCallback callback) {
            if (signedIn) {
                callback.onSuccess("Ticket " + account.getUpn());
            } else {
                callback.onCancel();
            }
        }
    }

    /**
     * Reads the account's locale from the server; the IOException is rethrown as an AssertionError
     * so the method can be called inside a waitFor condition.
     */
    private String bobsLocale() {
        try {
            return api("bob@contoso.com", "api/tenants/TNT_contoso/users/USER_bob", null).getAsJsonObject("user").get("locale").getAsString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first dialog that is still showing and whose message is the re-sign-in cancel
     * text, or null if there is none; the isShowing check skips dialogs that have already closed.
     */
    private AlertDialog signInDialog() {
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && app.getString(R.string.reauth_dialog_cancel_message)
                    .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void aLapsedSignInAsksToSignInAgainAndCarriesOnAfterwards() throws Exception {
        signInAndLoad("bob@contoso.com");
        LapsedSignIn lapsed = new LapsedSignIn();
        // The static instance field is replaced by reflection so the app's sign-in calls reach
        // LapsedSignIn.
        Field instance = O365Auth.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, lapsed);

        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        waitFor("the sign-in dialog", () -> signInDialog() != null);
        AlertDialog dialog = signInDialog();
        // The flag is set before the click so the token request retried after it succeeds.
        lapsed.signedIn = true;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The request that met the lapsed sign-in (the device's locale) goes out once signed in.
        waitFor("the held request", () -> Locale.getDefault().toString().equals(bobsLocale()));
        // Once the held request has gone out, the dialog must be closed and the session still
        // signed in.
        assertFalse(dialog.isShowing());
        assertTrue(SessionManager.getInstance().isLoggedIn());
    }
}
