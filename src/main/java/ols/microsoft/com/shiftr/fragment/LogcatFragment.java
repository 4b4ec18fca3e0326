/*
 * Shows the device log as plain text. When the view is created, it reads the logs once through
 * LogcatReader and puts them into a TextView; nothing refreshes them afterwards. The fragment opts
 * out of the event bus, team data and screen-view tracking.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ols.microsoft.com.sharedhelperutils.diagnostics.LogcatReader;
import ols.microsoft.com.shiftr.R;

public class LogcatFragment extends ProgressFragment {
    /**
     * The fragment takes no parameters of its own; it is passed through attachArguments before
     * being returned.
     */
    public static ProgressFragment newInstance() {
        ProgressFragment fragment = new LogcatFragment();
        return attachArguments(fragment);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_logcat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once, as the view is created.
        String logBuffer = LogcatReader.readLogs();
        TextView logs = (TextView) view.findViewById(R.id.logcat_logs);

        logs.setText(logBuffer);
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "ViewLogcatScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
