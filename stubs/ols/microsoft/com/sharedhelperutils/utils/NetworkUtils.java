// Stands in for the maker's shared helper library (sharedhelperutils): the device's network state.
package ols.microsoft.com.sharedhelperutils.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The kind of the active connection ("WIFI", "MOBILE", ...), or "NONE" without one.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo == null ? "NONE" : networkInfo.getTypeName();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
