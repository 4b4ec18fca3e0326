/*
 * Each level method follows one pattern. It does nothing unless setEnabled(true) was called;
 * otherwise it splits the message with splitMessage and writes each chunk at its level under the
 * same tag. Any exception is reported to the shared helper logger instead of being thrown. The
 * static flag is shared by every caller, including Analytics, BasePreferences and CrashListener in
 * this package.
 */
package ols.microsoft.com.shiftr.ratings;

import com.helpshift.support.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * Writes logs through Helpshift, splitting long messages into chunks.
 */
public class Logger {

    private static final int HELPSHIFT_MAX_LOG_MSG_LENGTH = 4000;
    /**
     * Starts false, so all messages are dropped until setEnabled(true).
     */
    private static boolean enabled = false;

    public static void setEnabled(final boolean enabled) {
        Logger.enabled = enabled;
    }

    public static int logVerbose(final String tag, final String msg) {
        // The return value is the result of the last chunk written; it stays 0 when logging is
        // disabled or fails before the first write.
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    response = Log.v(tag, logMsg);
                }
            } catch (final Exception e){
                // A null msg makes splitMessage throw, and that ends up here as a reported
                // failure.
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    public static int logVerboseWithThrowable(final String tag, final String msg, final Throwable throwable) {
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    // The throwable is attached to every chunk, not just the first.
                    response = Log.v(tag, logMsg, throwable);
                }
            } catch (final Exception e){
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    public static int logInfo(final String tag, final String msg) {
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    response = Log.i(tag, logMsg);
                }
            } catch (final Exception e){
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    public static int logDebug(final String tag, final String msg) {
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    response = Log.d(tag, logMsg);
                }
            } catch (final Exception e){
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    public static int logWarning(final String tag, final String msg) {
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    response = Log.w(tag, logMsg);
                }
            } catch (final Exception e){
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    public static int logError(final String tag, final String msg) {
        int response = 0;
        if (enabled) {
            try {
                final List<String> logMsgs = splitMessage(msg);
                for (final String logMsg : logMsgs) {
                    response = Log.e(tag, logMsg);
                }
            } catch (final Exception e){
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail(String.format(Locale.ENGLISH, "Exception %1$s when trying to write log %2$s", e.getMessage(), msg), 2);
            }
        }

        return response;
    }

    /**
     * Splits the message into chunks of at most 4000 characters.
     */
    private static List<String> splitMessage(final String msg) {
        final List<String> result = new ArrayList<String>();
        final int msgLength = msg.length();

        // For example, 9000 characters gives a ratio of 2.25, rounded up to 3 chunks.
        final double subMsgRatio = (msgLength / (double) HELPSHIFT_MAX_LOG_MSG_LENGTH);

        final double maxSubMsgIterators = Math.ceil(subMsgRatio);

        // This covers an empty message (ratio 0, one empty chunk) and a message of exactly 4000
        // characters (ratio 1, no split).
        if (maxSubMsgIterators <= 1) {
            result.add(msg);
        } else {
            for (int iteratorIndex = 0; iteratorIndex < maxSubMsgIterators; iteratorIndex++) {
                // With 9000 characters, the chunks are [0,4000), [4000,8000) and [8000,9000), the
                // last one cut short by msgLength.
                final String subString = msg.substring(HELPSHIFT_MAX_LOG_MSG_LENGTH * iteratorIndex,
                        Math.min(HELPSHIFT_MAX_LOG_MSG_LENGTH * (iteratorIndex + 1), msgLength));
                result.add(subString);
            }
        }

        return result;
    }

}
