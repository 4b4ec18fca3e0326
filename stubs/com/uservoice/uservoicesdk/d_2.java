// Stands in for the UserVoice feedback SDK (com.uservoice.uservoicesdk), under the shrunk name the
// app uses. Plain stand-in: it shows no feedback portal and only notes the request in the log.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.util.Log;

public class d_2 {

    /**
     * Launches the feedback portal in the real SDK.
     */
    public static void d(Context context) {
        Log.i("UserVoice", "Feedback portal requested; the stand-in shows none");
    }
}
