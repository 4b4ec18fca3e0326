/*
 * Resolves the app's own launcher activity (ACTION_MAIN with CATEGORY_LAUNCHER, limited to this
 * package), starts it with that same intent, and checks that its new-user, existing-user and help
 * views are all visible.
 */
package ols.microsoft.com.shiftr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensTheSignInStartScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // With flags 0 the package manager returns its single best match. The class is then loaded
        // by the name it reports, so the test follows whichever activity the manifest marks as the
        // launcher.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Activity first = start((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher);

        for (int id : new int[] {R.id.new_user_button, R.id.existing_user_button, R.id.help}) {
            assertEquals(View.VISIBLE, first.findViewById(id).getVisibility());
        }
    }
}
