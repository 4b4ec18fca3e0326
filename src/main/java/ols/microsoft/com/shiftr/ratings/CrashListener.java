/*
 * Supplies crash-report extras to its c_2 base through two overrides. Both flags default to true
 * unless the two-argument constructor sets them. f logs the session state and returns the
 * collected logs only when login info is allowed, and otherwise returns an empty string. i returns
 * the user-data flag.
 */
package ols.microsoft.com.shiftr.ratings;

import net.hockeyapp.android.c_2;

import ols.microsoft.com.sharedhelperutils.logging.LogCollector;
import ols.microsoft.com.shiftr.session.SessionManager;

public class CrashListener extends c_2 {

    boolean sendUserData = true;
    boolean sendLoginInfo = true;

    public CrashListener() {
    }

    public CrashListener(final boolean sendUserData, final boolean sendLoginInfo) {
        this.sendUserData = sendUserData;
        this.sendLoginInfo = sendLoginInfo;
    }

    @Override
    public String f() {
        String description = "";
        if (sendLoginInfo) {
            Logger.logVerbose("CrashInformation", "LoginPreferences: " + SessionManager.getInstance().toString());
            description = LogCollector.getLogs();
        }
        return description;
    }

    @Override
    public boolean i() {
        return sendUserData;
    }
}
