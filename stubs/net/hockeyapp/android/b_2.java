// Stands in for the HockeyApp crash reporting SDK (net.hockeyapp.android), under the shrunk name the
// app uses: the crash manager. Plain stand-in: registering installs (once per process) a handler that
// saves an uncaught exception through ExceptionHandler, with the latest listener, and then passes it
// on to the handler that was there before.
package net.hockeyapp.android;

import android.content.Context;

public class b_2 {

    private static c_2 listener;
    private static boolean installed;

    public static synchronized void a(Context context, String appId, c_2 crashListener) {
        listener = crashListener;
        if (!installed) {
            installed = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable exception) {
                    ExceptionHandler.saveException(exception, thread, listener);
                    if (previous != null) {
                        previous.uncaughtException(thread, exception);
                    }
                }
            });
        }
    }
}
