/*
 * Drives the login activities through the phone-number paths: a phone number verified by PIN, with
 * a wrong PIN, a resend and a call-me request on the way; an email account asked to verify a phone
 * after sign-in; and which entries enable submit for two start types. Each screen is reached with
 * next from the one before. PINs are read back with printedPin for the number with a leading 1, so
 * each wait must see the PIN change before the test reads it again.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.LoginActivity;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SignInPhoneTest extends LoginTestBase {

    @Test
    public void aPhoneNumberAndItsPinSignTheAccountInAndOpenHome() {
        Activity phone = phoneScreen("4255550102");
        // The ten typed digits are shown grouped as area code, exchange and line.
        assertEquals("(425) 555-0102", text(phone, R.id.phone_or_email_entry));
        phone.findViewById(R.id.submit_phone_or_email).performClick();

        Activity verify = next(phone);
        String firstPin = printedPin("14255550102");
        assertNotNull(firstPin);
        EditText pin = (EditText) verify.findViewById(R.id.pin_code_entry);
        // A one-digit PIN is wrong, and the test waits for the field error instead of asserting at
        // once because the error only appears after the check completes.
        type(verify, R.id.pin_code_entry, "1");
        verify.findViewById(R.id.submit_pin_code).performClick();
        waitFor("the wrong PIN's error", () -> pin.getError() != null);

        verify.findViewById(R.id.resend_button).performClick();
        // Resending replaces the PIN, so the wait ends once the PIN read back differs from the
        // first; the snackbar then reports the tries left, formatted with 3.
        waitFor("a new PIN", () -> !firstPin.equals(printedPin("14255550102")));
        String retries = app.getString(R.string.phone_number_num_retries, 3);
        // The snackbar view is looked up before its text is read because it may not exist yet
        // while the condition is polled.
        waitFor("the tries left", () -> verify.findViewById(android.support.design.R.id.snackbar_text) != null
                && retries.equals(text(verify, android.support.design.R.id.snackbar_text)));
        // Kept so the call-me step can be shown to issue yet another PIN.
        String secondPin = printedPin("14255550102");
        verify.findViewById(R.id.call_me_button).performClick();
        waitFor("another PIN", () -> !secondPin.equals(printedPin("14255550102")));
        // Types the newest PIN, read after the call-me wait has seen it change.
        type(verify, R.id.pin_code_entry, printedPin("14255550102"));
        verify.findViewById(R.id.submit_pin_code).performClick();

        // Home is two next steps past the verify screen, and the session then holds the account
        // tied to the phone number.
        Activity home = next(next(verify));
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("bob@contoso.com", SessionManager.getInstance().getCurrentUser().mUpn);
    }

    @Test
    public void anAccountWithoutAVerifiedPhoneIsAskedForItAfterSigningIn() throws Exception {
        Activity email = emailScreen("carol@contoso.com");
        email.findViewById(R.id.submit_phone_or_email).performClick();

        Activity phone = next(email);
        // An account signed in by email that has no verified phone yet is offered a way to skip
        // the phone screen.
        assertEquals(View.VISIBLE, phone.findViewById(R.id.skip_verify_phone_number).getVisibility());
        type(phone, R.id.phone_or_email_entry, "4255550103");

        Activity home = next(next(submitWithPin(phone, "14255550103")));
        assertEquals(HomeActivity.class, home.getClass());
        // The server's user record now holds the typed number with a plus and country code 1 in
        // front.
        assertEquals("+14255550103", api("carol@contoso.com", "api/tenants/TNT_contoso/users/USER_carol", null)
                .getAsJsonObject("user").get("verifiedPhoneNumber").getAsString());
    }

    @Test
    public void theSignUpScreenTakesAPhoneOrAnEmailAndTheRecoverScreenOnlyAPhone() {
        String[][] accepted = {{"4255550102", "bob@contoso.com"}, {"4255550102"}};
        // Start type 9 accepts both a phone number and an email, and type 10 only the phone
        // number; empty text and a bare name enable submit for neither.
        int[] types = {9, 10};
        for (int i = 0; i < types.length; i++) {
            Activity screen = start(LoginActivity.class, LoginActivity.createStartIntent(app, types[i]));
            for (String text : new String[] {"", "bob", "4255550102", "bob@contoso.com"}) {
                type(screen, R.id.phone_or_email_entry, text);
                // The message names the type and text that failed; submit must be enabled exactly
                // when the text is in that type's accepted list.
                assertEquals(types[i] + " " + text, Arrays.asList(accepted[i]).contains(text),
                        screen.findViewById(R.id.submit_phone_or_email).isEnabled());
            }
        }
    }
}
