// Stands in for the maker's shared helper library (sharedhelperutils): hides the soft keyboard.
package ols.microsoft.com.sharedhelperutils.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the keyboard of the activity's focused view. A context that is not an activity has no
     * window to hide it from, and nothing happens.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View focused = ((Activity) context).getCurrentFocus();
            if (focused != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }
}
