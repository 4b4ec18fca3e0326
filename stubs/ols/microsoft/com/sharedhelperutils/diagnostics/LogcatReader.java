// Stands in for the maker's shared helper library (sharedhelperutils): reads this process's log
// through the logcat tool, or where that can't be run, the lines the app's logger kept.
package ols.microsoft.com.sharedhelperutils.diagnostics;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import ols.microsoft.com.sharedhelperutils.logging.LogCollector;

public class LogcatReader {

    /**
     * The log lines written so far by this process, one per line. Where logcat can't be run, the
     * lines that the app's logger kept are returned instead.
     */
    public static String readLogs() {
        StringBuilder logs = new StringBuilder();
        try {
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "--pid=" + Process.myPid()});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logs.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            return LogCollector.getLogs();
        }
        return logs.toString();
    }
}
