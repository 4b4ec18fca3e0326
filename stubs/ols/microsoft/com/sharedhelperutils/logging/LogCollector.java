// Stands in for the maker's shared helper library (sharedhelperutils): the collector of recent log
// lines that crash reports carry. It holds the lines the shared Logger wrote in this process.
package ols.microsoft.com.sharedhelperutils.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the most recent lines written by {@link Logger}, oldest first.
 */
public class LogCollector {

    private static final int MAX_LINES = 200;

    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    static synchronized void add(String tag, String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        lines.addLast(time + ' ' + tag + ": " + message);
    }

    /**
     * The collected lines, one per line; empty when nothing was logged.
     */
    public static synchronized String getLogs() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
