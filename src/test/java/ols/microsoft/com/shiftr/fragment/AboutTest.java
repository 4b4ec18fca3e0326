/*
 * Signs Bob in, opens the about screen through SingleFragmentActivity, and checks the rendered
 * version text. It then clicks the terms link, the logging checkbox and the open-source link in
 * turn, checking the activity each link starts and the logging flag kept in SessionManager.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersionOpensItsLinksAndSwitchesLogging() {
        signInAndLoad("bob@contoso.com");
        Activity about = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));

        // The expected text is the about_version resource filled with "1.0", followed by " (1)".
        assertEquals(app.getString(R.string.about_version, "1.0") + " (1)", text(about, R.id.version_text));

        about.findViewById(R.id.terms_link).performClick();
        // The terms link must start an activity whose data is the terms-of-service URL resource.
        assertEquals(app.getString(R.string.url_terms_of_service), shadowOf(about).getNextStartedActivity().getDataString());

        // A single click must switch logging on in the session and show the checked-icon string as
        // the checkbox's text.
        about.findViewById(R.id.enable_logging_checkbox).performClick();
        assertTrue(SessionManager.getInstance().isLoggingEnabled());
        assertEquals(app.getString(R.string.icon_checkbox_checked), text(about, R.id.enable_logging_checkbox));

        about.findViewById(R.id.oss_link).performClick();
        // The open-source link opens another SingleFragmentActivity, whose container must hold an
        // OssAttributionFragment.
        Activity notices = startNext(about);
        assertTrue(((SingleFragmentActivity) notices).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof OssAttributionFragment);
    }

    /**
     * Casts the view to TextView, so the id must name a TextView or a subclass of one.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
