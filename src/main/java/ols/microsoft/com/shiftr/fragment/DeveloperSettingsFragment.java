/*
 * Runs a developer settings screen whose buttons and checkboxes act at once on services and
 * preferences. The diagnostics buttons call the data service to clear the device sync queue or
 * send a push ping and report the outcome in a toast. Other controls switch the application's
 * network check, send logs, open the log screen through an event, and show or trigger the ratings
 * prompt. The ratings controls rewrite RatingsPreferences: reset its state, set low or
 * resource-default thresholds, and enable or disable prompting, which also enables or disables the
 * other ratings buttons.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.microsoft.ols.shared.uservoicewrapper.UserVoiceHelper;

import org.greenrobot.eventbus.EventBus;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.ratings.RatingsConfig;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;

public class DeveloperSettingsFragment extends ProgressFragment {

    /**
     * These buttons are kept as fields because the ratings-enabled checkbox listener enables and
     * disables them.
     */
    private Button resetRequirementsButton;
    private Button ratingsLowButton;
    private Button ratingsNormalButton;
    private Button showRatingsButton;

    public static ProgressFragment newInstance() {
        return attachArguments(new DeveloperSettingsFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all wiring happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_developer_settings, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The context is captured once for the send-logs button.
        final Context context = getContext();
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.show_logs).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the log screen by posting a UIEvent with code 170 and no payload.
                EventBus.getDefault().post(new UIEvent(170, null));
            }
        });

        CheckBox turnOffCheck = (CheckBox) view.findViewById(R.id.turn_off_check_and_warn_network_checkbox);
        // The checkbox shows and sets the application's network check switch directly.
        turnOffCheck.setChecked(ShiftrApplication.isNetworkCheckEnabled());
        // The listener is attached after the initial setChecked, so loading the current value does
        // not write it back.
        turnOffCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                ShiftrApplication.setNetworkCheckEnabled(isChecked);
            }

        });

        Button deleteSyncQueueButton = (Button) view.findViewById(R.id.delete_device_sync_queue_button);
        deleteSyncQueueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is shown only as a success or failure toast; the network error itself
                // is not displayed.
                dataService.deleteDeviceSyncQueue(new ServiceCallbacks.NetworkErrorCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(getContext(), R.string.success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean onNetworkError(NetworkError error) {
                        Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            }
        });

        Button pingTestButton = (Button) view.findViewById(R.id.push_notification_ping_test_button);
        pingTestButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the sync queue button: a toast for success, another for any
                // network error.
                dataService.sendPingTest(new ServiceCallbacks.NetworkErrorCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(getContext(), R.string.success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean onNetworkError(NetworkError error) {
                        Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            }
        });


        Button sendLogsButton = (Button) view.findViewById(R.id.send_logs_button);
        sendLogsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserVoiceHelper.sendLogs(context);
            }
        });

        // Ratings settings.
        resetRequirementsButton = (Button) view.findViewById(R.id.reset_requirements_button);
        resetRequirementsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored ratings progress without touching the thresholds.
                RatingsPreferences.getInstance().resetRatingsState();
                Toast.makeText(getContext(), "All current ratings progress has been reset", Toast.LENGTH_SHORT).show();
            }
        });

        ratingsLowButton = (Button) view.findViewById(R.id.ratings_low_button);
        ratingsLowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLowRatingThresholds();
            }
        });

        ratingsNormalButton = (Button) view.findViewById(R.id.ratings_normal_button);
        ratingsNormalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingsConfig config = new RatingsConfig();
                // Normal thresholds come from integer resources, and the toast shows the resulting
                // config.
                config.minScreens = getResources().getInteger(R.integer.ratings_num_screens_requirement);
                config.minDaysOfUse = getResources().getInteger(R.integer.ratings_num_days_requirement);
                config.minDaysBetweenPrompts = getResources().getInteger(R.integer.ratings_num_days_between_prompts_requirement);
                RatingsPreferences.getInstance().setConfig(config);
                Toast.makeText(getContext(), config.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        Button currentStatsButton = (Button) view.findViewById(R.id.current_stats_button);
        currentStatsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the two counters the ratings thresholds are measured against.
                String statsText = "screenCount: " + RatingsPreferences.getInstance().getScreenCount()
                        + ", numDaysOfUse: " + RatingsPreferences.getInstance().getAppOpenCount();
                Toast.makeText(getContext(), statsText, Toast.LENGTH_SHORT).show();
            }
        });

        showRatingsButton = (Button) view.findViewById(R.id.show_ratings_button);
        showRatingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the ratings prompt straight away by posting UIEvent code 571, without
                // checking the thresholds.
                EventBus.getDefault().post(new UIEvent(571));
            }
        });

        CheckBox ratingsEnabledCheckbox = (CheckBox) view.findViewById(R.id.ratings_enabled_checkbox);
        // Toggling switches the four ratings buttons together, and turning ratings off also puts
        // the thresholds back to the resource defaults.
        ratingsEnabledCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RatingsPreferences.getInstance().setEnabled(isChecked);
                resetRequirementsButton.setEnabled(isChecked);
                ratingsLowButton.setEnabled(isChecked);
                ratingsNormalButton.setEnabled(isChecked);
                showRatingsButton.setEnabled(isChecked);

                if (!isChecked) {
                    RatingsConfig config = new RatingsConfig(
                            getResources().getInteger(R.integer.ratings_num_screens_requirement),
                            getResources().getInteger(R.integer.ratings_num_days_requirement),
                            getResources().getInteger(R.integer.ratings_num_days_between_prompts_requirement));
                    RatingsPreferences.getInstance().setConfig(config);
                }
            }
        });
        // Set after the listener is attached, so a stored true changes the box and runs the
        // listener to enable the buttons. A stored false matches the unchecked default, fires
        // nothing, and leaves the buttons as the layout defines them.
        ratingsEnabledCheckbox.setChecked(RatingsPreferences.getInstance().getEnabled());
    }

    /**
     * Fixed low thresholds (10 screens, 2 days of use, 1 day between prompts) make the prompt
     * reachable quickly, and the toast shows the config.
     */
    private void setLowRatingThresholds() {
        RatingsConfig config = new RatingsConfig();
        config.minScreens = 10;
        config.minDaysOfUse = 2;
        config.minDaysBetweenPrompts = 1;
        RatingsPreferences.getInstance().setConfig(config);
        Toast.makeText(getContext(), config.toString(), Toast.LENGTH_SHORT).show();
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
        return "DeveloperSettingsScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
