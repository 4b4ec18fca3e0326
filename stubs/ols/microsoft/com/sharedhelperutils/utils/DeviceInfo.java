// Stands in for the maker's shared helper library (sharedhelperutils): device facts that the app adds
// to its support requests.
package ols.microsoft.com.sharedhelperutils.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceInfo {

    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * The app's version name; empty when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Memory this process can still take before reaching its heap limit, e.g. "180 MB".
     */
    public static String getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return formatMegabytes(runtime.maxMemory() - used);
    }

    /**
     * Width by height in pixels, e.g. "1080x1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The device's total memory, e.g. "3800 MB".
     */
    public static String getTotalMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return formatMegabytes(memoryInfo.totalMem);
    }

    private static String formatMegabytes(long bytes) {
        return String.format(Locale.US, "%d MB", bytes / MEGABYTE);
    }
}
