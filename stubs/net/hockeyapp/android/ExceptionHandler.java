// Stands in for the HockeyApp crash reporting SDK (net.hockeyapp.android). Plain stand-in: a saved
// crash report goes to the device log, with the listener's description; nothing is uploaded.
package net.hockeyapp.android;

import android.util.Log;

public class ExceptionHandler {

    private static final String TAG = "CrashReport";

    public static void saveException(Throwable exception, Thread thread, c_2 listener) {
        String description = listener == null ? null : listener.f();
        Log.e(TAG, "Crash in thread " + (thread == null ? "?" : thread.getName())
                + (description == null || description.isEmpty() ? "" : "\n" + description), exception);
    }
}
