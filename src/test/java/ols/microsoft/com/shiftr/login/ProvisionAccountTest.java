/*
 * Covers creating an account for an invited phone number. The first test goes from the PIN check
 * through the provision screen and the success screen, which shows and copies the password, then
 * skips the phone check to reach home. The second test opens the provision screen directly and
 * checks the error for each password rule. The touch helper sends raw down and up events, because
 * the show button reveals the password while pressed and hides it on release.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.LoginActivity;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProvisionAccountTest extends LoginTestBase {

    /**
     * Builds an event with the given action at position 0,0, with its down time and event time
     * both set to now.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void anInvitedPhoneCreatesTheAccountShowsItsPasswordAndSignsIn() {
        // The first and last names arrive prefilled on the provision screen after the PIN is
        // accepted.
        Activity provision = next(submitWithPin(phoneScreen("4255550105"), "14255550105"));
        assertEquals("Dana", text(provision, R.id.first_name_entry));
        assertEquals("Diaz", text(provision, R.id.last_name_entry));
        type(provision, R.id.password_entry, "Bread4all!");
        type(provision, R.id.repeat_password_entry, "Bread4all!");
        provision.findViewById(R.id.provision_account_next_button).performClick();

        Activity success = next(provision);
        assertEquals("dana@contoso.com", text(success, R.id.success_creating_account_show_name));
        View show = success.findViewById(R.id.success_creating_account_show_password_button);
        // Pressing reveals the typed password; releasing puts back the masked secret_string text.
        touch(show, MotionEvent.ACTION_DOWN);
        assertEquals("Bread4all!", text(success, R.id.success_creating_account_password));
        touch(show, MotionEvent.ACTION_UP);
        assertEquals(app.getString(R.string.secret_string), text(success, R.id.success_creating_account_password));
        success.findViewById(R.id.success_creating_account_copy_password_button).performClick();
        assertEquals("Bread4all!", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        success.findViewById(R.id.success_provisioning_next).performClick();

        // The new account has no verified phone yet: it may verify it now or skip.
        Activity verifyPhone = next(success);
        verifyPhone.findViewById(R.id.skip_verify_phone_number).performClick();
        // Two screens follow the skip, and the second is home. The session is then for the new
        // account and its member on the team.
        Activity home = next(next(verifyPhone));
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("dana@contoso.com", SessionManager.getInstance().getCurrentUser().mUpn);
        assertEquals("MBER_dana_bakery", SessionManager.getInstance().getMemberId());
    }

    @Test
    public void thePasswordMeetsTheRulesBeforeTheAccountCanBeCreated() {
        InviteResponse invite = new InviteResponse();
        invite.receiverFirstName = "Dana";
        invite.receiverLastName = "Diaz";
        // LoginActivity is started with an InviteResponse under inviteResponseKey, which supplies
        // the names without going through the phone and PIN steps.
        Activity screen = start(LoginActivity.class, LoginActivity.createStartIntent(app, 6).putExtra("inviteResponseKey", invite));
        EditText password = (EditText) screen.findViewById(R.id.password_entry);
        View next = screen.findViewById(R.id.provision_account_next_button);
        String lower = app.getString(R.string.error_password_complexity_lower);
        String upper = app.getString(R.string.error_password_complexity_upper);
        String number = app.getString(R.string.error_password_complexity_number);
        String symbol = app.getString(R.string.error_password_complexity_symbol);
        // Each row pairs a refused password with its expected error. "breadforall" lacks upper
        // case, number and symbol. "BREAD4ALL" lacks lower case and symbol. "Bread4!" has 7
        // characters and "Bread4allBread4all" has 18, and both get the length error.
        String[][] refused = {
                {"Bread 4all", app.getString(R.string.error_password_complexity_invalid_character)},
                {"Bread4.@all", app.getString(R.string.error_password_has_period_and_at_sign)},
                {"breadforall", app.getString(R.string.error_password_complexity_missing_two_complexity_rules, upper, number, symbol)},
                {"BREAD4ALL", app.getString(R.string.error_password_complexity_missing_one_complexity_rules, lower, symbol)},
                {"Bread4!", app.getString(R.string.error_password_too_short_or_long)},
                {"Bread4allBread4all", app.getString(R.string.error_password_too_short_or_long)},
        };
        for (String[] rule : refused) {
            type(screen, R.id.password_entry, rule[0]);
            type(screen, R.id.repeat_password_entry, rule[0]);
            // Both fields are typed, so a mismatch can't take the rule error's place. The password
            // is passed as the assertion message to show which row failed.
            assertEquals(rule[0], rule[1], String.valueOf(password.getError()));
            assertFalse(rule[0], next.isEnabled());
        }
        // "Bread4all" has lower case, upper case and a digit but no symbol, and it is accepted.
        // Set beside the rows above, this means three of the four character classes are enough.
        type(screen, R.id.password_entry, "Bread4all");
        assertNull(password.getError());
        // A repeat that differs by one character puts the mismatch error on the repeat field and
        // keeps Next disabled.
        type(screen, R.id.repeat_password_entry, "Bread4al");
        assertEquals(app.getString(R.string.error_repeat_password_password_mismatch),
                String.valueOf(((EditText) screen.findViewById(R.id.repeat_password_entry)).getError()));
        assertFalse(next.isEnabled());
        type(screen, R.id.repeat_password_entry, "Bread4all");
        assertTrue(next.isEnabled());
    }
}
