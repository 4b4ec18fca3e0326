/*
 * Reaches the developer settings by long-pressing the version text on screen 13, then presses each
 * button in turn and checks the toast, snackbar or started intent it produces. Later steps depend
 * on earlier ones: the sync-queue snackbar follows the ping, and the log line taken from the share
 * intent is looked for in the log viewer at the end. next moves to a started screen and
 * snackbarText reads a snackbar's text.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeveloperSettingsTest extends AppTestBase {

    @Test
    public void developerSettingsPingTheServerShowTheLogsAndSetTheRatingsThresholds() {
        signInAndLoad("bob@contoso.com");
        Activity about = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
        about.findViewById(R.id.version_text).performLongClick();
        Activity screen = next(about);

        // The ping's first answer is a success toast; its second arrival, through the sync queue,
        // is checked after the pause and resume.
        screen.findViewById(R.id.push_notification_ping_test_button).performClick();
        waitFor("the ping", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // the ping comes back through the sync queue when the screen is shown again
        controller(screen).pause().resume();
        waitFor("the ping on the sync queue", () -> "Received push notification ping on sync queue".equals(snackbarText(screen)));

        // Counting toasts before the click lets the wait tell a new success toast from the ping's,
        // whose text is the same.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.delete_device_sync_queue_button).performClick();
        waitFor("the deletion", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.send_logs_button).performClick();
        // Send logs starts a chooser wrapping the real share intent; the first text line of that
        // inner intent is kept for the viewer check.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String sentLine = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).split("\n")[0];

        // Ticking ratings enables the preset buttons; the low preset reports its three thresholds
        // in a toast, and unticking disables the button again.
        screen.findViewById(R.id.ratings_enabled_checkbox).performClick();
        screen.findViewById(R.id.ratings_low_button).performClick();
        assertEquals("minScreens: 10, minDaysOfUse: 2, minDaysBetweenPrompts: 1", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ratings_enabled_checkbox).performClick();
        assertFalse(screen.findViewById(R.id.ratings_low_button).isEnabled());

        screen.findViewById(R.id.show_logs).performClick();
        Activity logs = next(screen);
        // the viewer shows the app's own log lines, the ones that "Send logs" shares
        assertFalse(sentLine.isEmpty());
        assertTrue(((TextView) logs.findViewById(R.id.logcat_logs)).getText().toString().contains(sentLine));
    }

    /** Pauses the screen and starts the one it started, as Android would. */
    private Activity next(Activity from) {
        controller(from).pause();
        return startNext(from);
    }

    /**
     * Looks through the whole window's decor view and returns null when no snackbar text view is
     * there, so a waitFor on it keeps polling instead of throwing.
     */
    static String snackbarText(Activity activity) {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
