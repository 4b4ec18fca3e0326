// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: its activity lifecycle callbacks. Plain stand-in: it tracks nothing.
package com.microsoft.a.a.a;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ac implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
