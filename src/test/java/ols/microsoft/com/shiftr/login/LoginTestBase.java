package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/** The sign-in screens follow one another as new activities, from the start screen on. */
abstract class LoginTestBase extends AppTestBase {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;

    /** The server sends PINs by printing them: what it prints is kept to be read back. */
    @Before
    public void keepWhatTheServerPrints() {
        systemOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                systemOut.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void restoreSystemOut() {
        System.setOut(systemOut);
    }

    /** The last PIN the server printed for the phone number (digits only, without the +). */
    protected String printedPin(String phoneDigits) {
        Matcher pin = Pattern.compile("PIN for \\+?" + phoneDigits + ": (\\d+)").matcher(printed.toString());
        String last = null;
        while (pin.find()) {
            last = pin.group(1);
        }
        return last;
    }

    /** The start screen, as the launcher opens it. */
    protected Activity startScreen() {
        return start(LoginActivity.class, LoginActivity.createStartIntent(app, 1));
    }

    /** As typing does: a key press hides the field's error unless the field's watchers set a new one. */
    protected static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.setError(null);
        field.setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The start screen's "sign in", and the email screen with the text typed. */
    protected Activity emailScreen(String email) {
        Activity start = startScreen();
        start.findViewById(R.id.existing_user_button).performClick();
        Activity signIn = next(start);
        type(signIn, R.id.phone_or_email_entry, email);
        return signIn;
    }

    /** The start screen's "sign up", and the phone screen with the number typed. */
    protected Activity phoneScreen(String phone) {
        Activity start = startScreen();
        start.findViewById(R.id.new_user_button).performClick();
        Activity signUp = next(start);
        type(signUp, R.id.phone_or_email_entry, phone);
        return signUp;
    }

    /** Submits the number, then enters the PIN that the server sent to it on the PIN screen. */
    protected Activity submitWithPin(Activity phoneScreen, String phoneDigits) {
        phoneScreen.findViewById(R.id.submit_phone_or_email).performClick();
        Activity verify = next(phoneScreen);
        type(verify, R.id.pin_code_entry, printedPin(phoneDigits));
        verify.findViewById(R.id.submit_pin_code).performClick();
        return verify;
    }

    /**
     * The activity that the given one started, brought to the front once it has been started (the
     * last one, when it started several: each clears the task); the given one is paused first, as
     * Android does, so that it no longer hears the screens' events.
     */
    protected Activity next(Activity from) {
        waitFor("the next screen after " + from.getLocalClassName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Intent last = shadowOf(from).getNextStartedActivity();
        for (Intent later = last; later != null; later = shadowOf(from).getNextStartedActivity()) {
            last = later;
        }
        try {
            return start(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
