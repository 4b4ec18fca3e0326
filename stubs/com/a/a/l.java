// Stands in for the analytics SDK the app names com.a.a (not served), under the shrunk names the app
// uses. Plain stand-in: events and screens go to the device log only.
package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class l {

    private static final String TAG = "Analytics";

    /**
     * Starts the SDK for the app.
     */
    public static void a(Context context) {
    }

    /**
     * Sets a custom dimension by index.
     */
    public static void a(int index, String value) {
        Log.v(TAG, "dimension " + index + " = " + value);
    }

    /**
     * Sets the customer id.
     */
    public static void b(String customerId) {
        Log.v(TAG, "customer " + customerId);
    }

    /**
     * Tags an event with its attributes.
     */
    public static void a(String event, Map attributes) {
        Log.v(TAG, "event " + event + " " + attributes);
    }

    /**
     * Tags a screen.
     */
    public static void a(String screen) {
        Log.v(TAG, "screen " + screen);
    }
}
