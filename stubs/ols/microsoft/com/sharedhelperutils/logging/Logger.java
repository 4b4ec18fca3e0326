// Stands in for the maker's shared helper library (sharedhelperutils): its logger and assertion
// helper. Written from the app's calls; it logs through android.util.Log, keeps the recent lines for
// LogCollector, and reports failed assertions to the listener given to initialize.
package ols.microsoft.com.sharedhelperutils.logging;

import android.util.Log;

/**
 * Static logger and assertion helper. Every call takes a level; a message is written when its level
 * is at least the log level, and a failed assertion is handed to the AssertListener when its level
 * is at least the assert level (both set by initialize; until then everything is written and
 * nothing is reported).
 */
public class Logger {

    private static final String TAG = "SharedHelperUtils";

    private static int logLevel = 0;
    private static int assertLevel = 0;
    private static AssertListener assertListener;

    /**
     * Receives the message of each failed assertion that reaches the assert level.
     */
    public interface AssertListener {
        void onAssert(String message);
    }

    public static void initialize(int logLevel, int assertLevel, AssertListener assertListener) {
        Logger.logLevel = logLevel;
        Logger.assertLevel = assertLevel;
        Logger.assertListener = assertListener;
    }

    public static void log(String message, int level) {
        write(Log.INFO, TAG, message, null, level);
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message, null, logLevel);
    }

    public static void log(String message, Throwable throwable, int level) {
        write(Log.INFO, TAG, message, throwable, level);
    }

    public static void logError(String message, int level) {
        write(Log.ERROR, TAG, message, null, level);
    }

    public static void logException(Exception exception, int level) {
        write(Log.ERROR, TAG, String.valueOf(exception), exception, level);
    }

    /**
     * An error that should not happen: logged and reported like a failed assertion.
     */
    public static void reportError(String message, int level) {
        fail(message, level);
    }

    public static void assertTrue(String message, boolean condition, int level) {
        if (!condition) {
            fail(message, level);
        }
    }

    public static void assertFalse(String message, boolean condition, int level) {
        assertTrue(message, !condition, level);
    }

    public static void assertNotNull(String message, Object object, int level) {
        assertTrue(message, object != null, level);
    }

    public static void fail(String message, int level) {
        fail(message, null, level);
    }

    public static void fail(String message, Throwable throwable, int level) {
        write(Log.ERROR, TAG, "Assertion failed: " + message, throwable, level);
        if (assertListener != null && level >= assertLevel) {
            assertListener.onAssert(message);
        }
    }

    // The names some callers use for the same checks.

    public static void report(String message, int level) {
        reportError(message, level);
    }

    public static void assertion(String message, boolean condition, int level) {
        assertTrue(message, condition, level);
    }

    public static void logAssert(String message, boolean condition, int level) {
        assertTrue(message, condition, level);
    }

    public static void checkCondition(String message, boolean condition, int level) {
        assertTrue(message, condition, level);
    }

    public static void checkConditionFalse(String message, boolean condition, int level) {
        assertFalse(message, condition, level);
    }

    /**
     * Reports the message when the problem it describes occurred (problem is true).
     */
    public static void check(String message, boolean problem, int level) {
        assertFalse(message, problem, level);
    }

    public static void checkNotNull(String message, Object object, int level) {
        assertNotNull(message, object, level);
    }

    public static void logFailure(String message, int level) {
        fail(message, level);
    }

    private static void write(int priority, String tag, String message, Throwable throwable, int level) {
        if (level >= logLevel) {
            String text = throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable);
            Log.println(priority, tag, text);
            LogCollector.add(tag, text);
        }
    }
}
