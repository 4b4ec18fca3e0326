/*
 * Each test signs in through the base class's helpers and starts a screen. It then changes one
 * condition, such as the default time zone, the shadowed connectivity, the seeded server or
 * whether the server runs, and waits for the screen's reaction. The default zone is shared JVM
 * state, so it is saved at construction and put back after every test. The seed override reads the
 * running test's name, so it relies on the TestName rule having been applied before the base class
 * asks for the seed.
 */
package ols.microsoft.com.shiftr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.TimeZone;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.NetworkChangeReceiver;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time-zone prompt and the errors the screens show: no network, an outdated app and a server
 * that doesn't answer.
 */
public class ErrorsTest extends AppTestBase {

    /**
     * Filled in by JUnit before each test; seed() compares its method name to choose the server
     * data.
     */
    @Rule
    public final TestName test = new TestName();

    /**
     * JUnit makes a new instance for every test method, so this captures the zone before that test
     * changes it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The server of the outdated app's test serves only clients newer than the app. */
    @Override
    protected String seed() {
        // The name is compared as a plain string, so renaming the test silently drops the
        // override. Only the first "{" is replaced, so minimumApiVersion becomes the first field
        // of the seed's outermost object, provided the seed text starts with that object.
        return !test.getMethodName().equals("anOutdatedAppIsAskedToUpdate") ? super.seed()
                : super.seed().replaceFirst("\\{", "{\"minimumApiVersion\": 2,");
    }

    @Test
    public void aDeviceOutsideTheTeamsTimeZoneIsToldOnce() {
        // the seed's teams are in America/Los_Angeles
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Bob belongs to the seed's teams, whose zone differs from the Kolkata zone set above, so
        // the screen should prompt.
        signInAndLoad("bob@contoso.com");
        start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt must name the device zone as TimeZone reports it, here the display name for
        // Asia/Kolkata.
        assertTrue(shadowOf(prompt).getMessage().toString().contains(TimeZone.getDefault().getDisplayName()));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> !prompt.isShowing());
        // Accepting the device zone stores its offset in hours: Asia/Kolkata is UTC+5:30, so the
        // expected value is 5.5, compared with no tolerance.
        assertEquals(5.5f, SessionManager.getInstance().getTimeZoneOffset(), 0f);
        // Clears the recorded latest dialog, so the null checked below shows that the second start
        // raised no prompt, which means the answer was kept.
        ShadowAlertDialog.reset();
        start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkIsShownAndWatchedUntilItIsBack() {
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept in network so it can be restored later. With a null
        // active network the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // shown again, the screen syncs
        controller(screen).pause().resume();
        // The text is compared from the constant's side, so a missing snackbar (null) just keeps
        // the wait going.
        waitFor("the message", () -> app.getString(R.string.network_connectivity_error).equals(snackbarText(screen)));
        // While offline, the screen must have registered a NetworkChangeReceiver for connectivity
        // broadcasts.
        assertTrue(networkReceiverRegistered());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Robolectric delivers the broadcast to the registered receivers, and the receiver must
        // then unregister itself now that a network is active.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the receiver to go", () -> !networkReceiverRegistered());
    }

    @Test
    public void anOutdatedAppIsAskedToUpdate() {
        Activity start = start(LoginActivity.class, LoginActivity.createStartIntent(app, 1));
        start.findViewById(R.id.existing_user_button).performClick();
        controller(start).pause();
        // The start screen is paused first, as it would be when covered, then the screen its click
        // asked for is opened.
        Activity signIn = startNext(start);
        ((EditText) signIn.findViewById(R.id.phone_or_email_entry)).setText("bob@contoso.com");
        signIn.findViewById(R.id.submit_phone_or_email).performClick();
        // Submitting the address reaches the server, whose seed for this test requires
        // minimumApiVersion 2.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_update_app), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> !update.isShowing());
        // The dialog's positive button must start an activity whose data is exactly the app-store
        // URL resource.
        assertEquals(app.getString(R.string.url_app_store_location), shadowOf(signIn).getNextStartedActivity().getDataString());
    }

    @Test
    public void aServerThatDoesNotAnswerIsShownAsAServiceError() {
        signInAndLoad("bob@contoso.com");
        Activity screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        // The server helper comes from the base class. After this call, the next sync has no
        // server to answer it.
        stopTheServer();

        // Pausing and resuming makes the screen sync again, and the failed request must surface as
        // the generic service error.
        controller(screen).pause().resume();
        waitFor("the message", () -> app.getString(R.string.generic_service_error_message).equals(snackbarText(screen)));
    }

    /**
     * Looks through the receivers the shadow application currently holds. It returns true only for
     * a NetworkChangeReceiver whose filter includes CONNECTIVITY_ACTION, and false if none is
     * registered.
     */
    private boolean networkReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NetworkChangeReceiver
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private static String snackbarText(Activity activity) {
        // The snackbar is searched from the decor view, so the whole window is covered. The result
        // is null when no snackbar is showing.
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
