// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: the log manager that hands out loggers and takes context properties. Plain
// stand-in: everything goes to the device log only.
package com.microsoft.a.a;

import android.content.Context;
import android.util.Log;

public class g {

    private static final String TAG = "Telemetry";

    private static final d defaultLogger = new d("default");

    /**
     * Starts the manager for a tenant.
     */
    public static void a(Context context, String tenantKey, f configuration) {
    }

    /**
     * The default tenant's logger.
     */
    public static d b() {
        return defaultLogger;
    }

    /**
     * A logger for another tenant, named after its source.
     */
    public static d b(String tenantKey, String source) {
        return new d(source);
    }

    /**
     * Sets the transmit profile.
     */
    public static void a(j profile) {
    }

    /**
     * Sets a property sent with every event.
     */
    public static void a(String property, String value) {
        Log.v(TAG, "context " + property + " = " + value);
    }

    /**
     * Sets a property sent with every event, marked with the kind of personal data it is.
     */
    public static void a(String property, String value, h piiKind) {
        Log.v(TAG, "context " + property + " (" + piiKind + ")");
    }
}
