// Stands in for the HockeyApp crash reporting SDK (net.hockeyapp.android), under the shrunk name the
// app uses: the base class of a crash manager listener. The app's CrashListener extends it.
package net.hockeyapp.android;

public class c_2 {

    /**
     * The description saved with a crash report; null for none.
     */
    public String f() {
        return null;
    }

    /**
     * Whether crash reports are sent without asking the user.
     */
    public boolean i() {
        return false;
    }
}
