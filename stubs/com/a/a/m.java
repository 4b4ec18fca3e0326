// Stands in for the analytics SDK the app names com.a.a (not served), under the shrunk names the app
// uses: its activity lifecycle callbacks. Plain stand-in: it tracks nothing.
package com.a.a;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class m implements Application.ActivityLifecycleCallbacks {

    public m(Context context) {
    }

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
