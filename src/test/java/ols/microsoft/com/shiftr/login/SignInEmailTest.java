/*
 * Covers email sign-in from the start screen. A known email signs in and reaches home, and the
 * submit button enables only for a complete address. An unknown account returns to the start
 * screen with an error dialog. When a different account is already signed in, the new sign-in
 * first offers to sign that account out.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInEmailTest extends LoginTestBase {

    @Test
    public void aWorkEmailSignsInLoadsTheTeamAndOpensHome() {
        Activity signIn = emailScreen("bob@contoso.com");
        signIn.findViewById(R.id.submit_phone_or_email).performClick();

        // Two screens are started after submit, and the second is expected to be home.
        Activity home = next(next(signIn));
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("bob@contoso.com", SessionManager.getInstance().getCurrentUser().mUpn);
    }

    @Test
    public void onlyAnEmailAddressCanBeSubmitted() {
        Activity signIn = emailScreen("");
        View submit = signIn.findViewById(R.id.submit_phone_or_email);
        // Submit stays disabled for empty text, a bare name, a domain without a dot, a missing
        // local part and a phone number. Only the full address enables it.
        for (String refused : new String[] {"", "bob", "bob@contoso", "@contoso.com", "4255550102"}) {
            type(signIn, R.id.phone_or_email_entry, refused);
            assertFalse(refused, submit.isEnabled());
        }
        type(signIn, R.id.phone_or_email_entry, "bob@contoso.com");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void anAccountTheServerDoesNotKnowIsToldSoOnTheStartScreen() {
        Activity signIn = emailScreen("zed@contoso.com");
        signIn.findViewById(R.id.submit_phone_or_email).performClick();

        Activity start = next(signIn);
        // Finding the existing-user button shows the start screen is back. The dialog gives the
        // not-licensed message, and no session is left signed in.
        assertNotNull(start.findViewById(R.id.existing_user_button));
        assertEquals(app.getString(R.string.not_licensed_dialog_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void anotherSignedInAccountIsOfferedToBeSignedOutFirst() {
        signInAndLoad("bob@contoso.com");
        Activity signIn = emailScreen("carol@contoso.com");
        signIn.findViewById(R.id.submit_phone_or_email).performClick();
        // The dialog appears on the sign-in screen itself, and until it is answered the earlier
        // account stays signed in.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.already_logged_in_message), shadowOf(dialog).getMessage().toString());
        assertEquals("bob@contoso.com", SessionManager.getInstance().getCurrentUser().mUpn);

        // Accepting signs the earlier account out and returns to the start screen rather than
        // going on with the new account.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(next(signIn).findViewById(R.id.existing_user_button));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }
}
