/*
 * Shows one selectable view per weekday and lets the user send which days they prefer to work.
 * onCreateView maps each English day name to its view and sets the labels. onDataReady fetches the
 * stored preferences, applies them to the views, and attaches listeners that enable the send
 * button only while the selection differs from the stored list. Sending builds "Preferred" or
 * "None" copies from the selection and replaces the stored list with the server's reply. A
 * WorkPreferencesUpdated event replaces the list and reapplies it to the views. Each preference's
 * day must be one of the seven map keys.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.view.WorkPreferencesDayView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Used to allow viewing and modification of Work Preferences.
 */
public class WorkPreferencesFragment extends ProgressFragment {

    /**
     * Enabled by updateSendButton only while the selection differs from the stored preferences;
     * its click listener is set in onDataReady, not when the view is created.
     */
    private Button sendButton;

    /**
     * Keeps reference to the most recently pulled work preferences
     */
    private List<WorkPreference> preferences;

    /**
     * Day views, searchable by day
     */
    private HashMap<String, WorkPreferencesDayView> dayViews;

    /**
     * @return a new WorkPreferencesFragment with empty arguments
     */
    public static ProgressFragment create() {
        // The empty arguments bundle is attached so the fragment can be recreated in the usual
        // way.
        return attachArguments(new WorkPreferencesFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_preferences, container, false);

        // Create an entry for each day using the assigned views
        preferences = new ArrayList<>();
        // The keys must match the day strings returned by WorkPreference.getDay(), because every
        // lookup goes through this map; the map is filled before setDayLabels reads it.
        dayViews = new HashMap<>();
        dayViews.put("Sunday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_sunday));
        dayViews.put("Monday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_monday));
        dayViews.put("Tuesday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_tuesday));
        dayViews.put("Wednesday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_wednesday));
        dayViews.put("Thursday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_thursday));
        dayViews.put("Friday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_friday));
        dayViews.put("Saturday", (WorkPreferencesDayView) view.findViewById(R.id.work_preferences_day_saturday));
        setDayLabels();

        sendButton = (Button) view.findViewById(R.id.work_preferences_send_button);

        return view;
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // Posted straight to the bus, so the inherited showingProgress flag is not changed by this
        // request.
        EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
        dataService.getWorkPreferences(new Callbacks.WorkPreferencesCallback() {
            @Override
            public void onResult(List<WorkPreference> workPreferences) {
                // A null result is handled like a failure: progress is hidden and every day view
                // is reset.
                if (workPreferences == null) {
                    // Reset the views
                    onFailure();
                    return;
                }
                EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                preferences = workPreferences;

                // Views are updated before the listeners are attached, so the send button is only
                // re-evaluated once a selection changes.
                applyPreferencesToViews();

                // Add a callback for all day views
                for (WorkPreferencesDayView dayView : dayViews.values()) {
                    dayView.setOnSelectionUpdatedListener(new WorkPreferencesDayView.OnSelectionUpdatedListener() {
                        @Override
                        public void onSelectionUpdated() {
                            updateSendButton();
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                // The stored preferences keep their previous value, which is the empty list if
                // nothing was loaded yet.
                for (WorkPreferencesDayView dayView : dayViews.values()) {
                    dayView.reset();
                }
            }
        });

        // Send the selected preferences on click
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());

                // Apply the updates from current selection state
                List<WorkPreference> updatedPreferences = new ArrayList<>(preferences.size());
                for (WorkPreference preference : preferences) {
                    String preferenceType = dayViews.get(preference.getDay()).isDaySelected() ?
                            "Preferred" : "None";
                    WorkPreference copy = preference.copy();
                    copy.setPreferenceType(preferenceType);
                    updatedPreferences.add(copy);
                }

                // Send the updated preferences
                dataService.updateWorkPreferences(updatedPreferences, new ServiceCallbacks.WorkPreferenceListCallback() {
                    @Override
                    public void onWorkPreferencesUpdated(List<WorkPreference> workPreferences) {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        // The server's list becomes the new baseline; if it matches the current
                        // selection, updateSendButton disables the button.
                        preferences = workPreferences;
                        updateSendButton();

                        Analytics.getInstance().logEvent("WorkPreferencesUpdated");
                    }

                    @Override
                    public void onFailure() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                        // Show an error snackbar
                        EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.work_preferences_update_failure)));
                        // The stored list is unchanged, so the button stays enabled while the
                        // unsent selection still differs.
                        updateSendButton();
                    }
                });
            }
        });
    }

    /**
     * Stops at the first day whose selected type differs from the stored type. Example: Monday is
     * stored as "Preferred" but its view is unselected, so "None" differs and the button is
     * enabled; an empty list leaves it disabled.
     */
    private void updateSendButton() {
        boolean hasChange = false;
        for (WorkPreference preference : preferences) {
            WorkPreferencesDayView dayView = dayViews.get(preference.getDay());
            String selectedPreferencesType = dayView.isDaySelected() ?
                    "Preferred" : "None";
            if (!TextUtils.equals(selectedPreferencesType, preference.getPreferenceType())) {
                hasChange = true;
                break;
            }
        }
        sendButton.setEnabled(hasChange);
    }

    private void applyPreferencesToViews() {
        // Iterate through the preferences and update the views
        for (WorkPreference preference : preferences) {
            // Any stored type other than "Preferred", including "None", shows the day as
            // unselected.
            boolean isPreferred = TextUtils.equals("Preferred", preference.getPreferenceType());
            WorkPreferencesDayView view = dayViews.get(preference.getDay());
            view.setDaySelected(isPreferred);
        }
    }

    private void setDayLabels() {
        Context context = getContext();
        dayViews.get("Sunday").setDay(context.getString(R.string.work_preferences_day_sunday));
        dayViews.get("Monday").setDay(context.getString(R.string.work_preferences_day_monday));
        dayViews.get("Tuesday").setDay(context.getString(R.string.work_preferences_day_tuesday));
        dayViews.get("Wednesday").setDay(context.getString(R.string.work_preferences_day_wednesday));
        dayViews.get("Thursday").setDay(context.getString(R.string.work_preferences_day_thursday));
        dayViews.get("Friday").setDay(context.getString(R.string.work_preferences_day_friday));
        dayViews.get("Saturday").setDay(context.getString(R.string.work_preferences_day_saturday));
    }

    /**
     * Preferences changed elsewhere overwrite the views and discard any unsent selection, and the
     * button is then recomputed against the new list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.WorkPreferencesUpdated event) {
        // Update preferences
        preferences = event.getWorkPreferences();
        EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.work_preferences_updated_by_notification)));
        applyPreferencesToViews();
        updateSendButton();
    }

    @Override
    public void onResume() {
        // super reposts the progress state held in showingProgress.
        super.onResume();
    }

    @Override
    public String getScreenName() {
        return "WorkPreferencesScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
