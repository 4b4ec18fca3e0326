// Stands in for the HockeyApp SDK (net.hockeyapp.android), under the shrunk name the app uses: the
// update manager. Plain stand-in: there is no update server, so registering finds no update.
package net.hockeyapp.android;

import android.app.Activity;

public class m {

    public static void a(Activity activity, String appId) {
    }

    public static void a() {
    }
}
