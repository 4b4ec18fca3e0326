// Stands in for the maker's feedback wrapper (uservoicewrapper). Plain stand-in: it opens no
// feedback portal; sending logs hands the collected log lines to the system's share sheet, when the
// user allows data sharing.
package com.microsoft.ols.shared.uservoicewrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ols.microsoft.com.sharedhelperutils.logging.LogCollector;

public class UserVoiceHelper {

    private static boolean enabled;

    /**
     * The site and client credentials are those of the feedback service, which the stand-in does
     * not reach; enabled says whether the user allows data sharing.
     */
    public static void initialize(String domain, String clientKey, String clientSecret, Context context,
                                  boolean enabled, boolean allowScreenshots) {
        UserVoiceHelper.enabled = enabled;
    }

    public static void sendLogs(Context context) {
        if (enabled) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, LogCollector.getLogs());
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}
