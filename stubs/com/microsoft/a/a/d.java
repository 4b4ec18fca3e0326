// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: an event logger. Plain stand-in: events go to the device log only.
package com.microsoft.a.a;

import android.util.Log;

public class d {

    private static final String TAG = "Telemetry";

    private final String source;

    d(String source) {
        this.source = source;
    }

    /**
     * Logs an event.
     */
    public void a(c_2 event) {
        Log.v(TAG, source + " event: " + event);
    }

    /**
     * Logs a screen view.
     */
    public void a(String screenId, String screenName, c_2 event) {
        Log.v(TAG, source + " screen " + screenName + ": " + event);
    }
}
