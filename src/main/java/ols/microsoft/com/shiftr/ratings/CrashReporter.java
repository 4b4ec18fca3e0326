/*
 * Holds the settings for crash reporting and update checks, and registers an Activity with m.a or
 * b_2.a using the stored id. A null or empty id turns both features off in the constructor, so
 * every later register and unregister call does nothing.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Activity;
import android.text.TextUtils;

import net.hockeyapp.android.b_2;
import net.hockeyapp.android.m;

public class CrashReporter {

    private String hockeyAppId;

    private boolean loginDataAllowed;
    private boolean crashReportsEnabled;
    private boolean updatesEnabled;
    private boolean userDataAllowed;

    public CrashReporter(final String hockeyAppId, final boolean crashReportsEnabled, final boolean updatesEnabled, final boolean userDataAllowed, final boolean loginDataAllowed) {
        this.hockeyAppId = hockeyAppId;
        this.userDataAllowed = userDataAllowed;
        this.loginDataAllowed = loginDataAllowed;
        if (TextUtils.isEmpty(this.hockeyAppId)) {
            this.crashReportsEnabled = false;
            this.updatesEnabled = false;
        } else {
            this.crashReportsEnabled = crashReportsEnabled;
            this.updatesEnabled = updatesEnabled;
        }
    }

    /**
     * A null activity is skipped along with disabled updates.
     */
    public void registerForUpdates(final Activity context) {
        if (updatesEnabled && context != null) {
            m.a(context, this.hockeyAppId);
        }
    }

    public void unregisterForUpdates() {
        if (updatesEnabled) {
            m.a();
        }
    }

    /**
     * Changes reach only listeners built by later registerForCrashes calls, because CrashListener
     * copies the flags when it is constructed.
     */
    public void setUserDataAllowed(final boolean userDataAllowed) {
        this.userDataAllowed = userDataAllowed;
    }

    public void setLoginDataAllowed(final boolean loginDataAllowed) {
        this.loginDataAllowed = loginDataAllowed;
    }

    public void registerForCrashes(final Activity context) {
        if (crashReportsEnabled && context != null) {
            final CrashListener listener = new CrashListener(userDataAllowed, loginDataAllowed);
            b_2.a(context, this.hockeyAppId, listener);
        }
    }

}
