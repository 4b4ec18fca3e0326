/*
 * Checks the work-preferences screen against the server. A Friday preference is stored through the
 * API, and the screen is expected to show it once loaded. Toggling Monday enables Send only while
 * the selection differs from what was loaded. After sending, the server's preferred days are read
 * back and compared in order.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.view.WorkPreferencesDayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkPreferencesTest extends AppTestBase {
    /**
     * The same path is used for both calls: with a null body to read, and with a JSON body to
     * store.
     */
    private static final String PREFERENCES = "api/tenants/TNT_contoso/teams/TEAM_bakery/workpreferences";

    /**
     * Keeps only the entries whose preferenceType is Preferred, in the order the server lists
     * them. Entries of any other type are skipped.
     */
    private List<String> preferredDays() throws Exception {
        List<String> days = new ArrayList<>();
        for (JsonElement day : api("carol@contoso.com", PREFERENCES, null).getAsJsonObject("workPreferences").getAsJsonArray("workPreferencesDays")) {
            JsonObject entry = day.getAsJsonObject();
            if ("Preferred".equals(entry.get("preferenceType").getAsString())) {
                days.add(entry.get("day").getAsString());
            }
        }
        return days;
    }

    @Test
    public void workPreferencesShowTheStoredDaysAndSaveTheChangedOnes() throws Exception {
        api("carol@contoso.com", PREFERENCES, "{\"workPreferencesDays\":[{\"day\":\"Friday\",\"preferenceType\":\"Preferred\"}]}");
        signInAndLoad("carol@contoso.com");
        Activity activity = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 25));
        WorkPreferencesDayView friday = (WorkPreferencesDayView) activity.findViewById(R.id.work_preferences_day_friday);
        WorkPreferencesDayView monday = (WorkPreferencesDayView) activity.findViewById(R.id.work_preferences_day_monday);
        waitFor("the stored preferences", friday::isDaySelected);
        assertFalse(monday.isDaySelected());

        // Two taps return Monday to its loaded state, so Send is disabled again. The button tracks
        // differences from the stored days, not whether any tap happened.
        monday.performClick();
        monday.performClick();
        assertFalse(activity.findViewById(R.id.work_preferences_send_button).isEnabled());
        monday.performClick();
        assertTrue(activity.findViewById(R.id.work_preferences_send_button).isEnabled());
        activity.findViewById(R.id.work_preferences_send_button).performClick();
        // Send turning disabled again is taken as the sign that the save has finished.
        waitFor("the saved preferences", () -> !activity.findViewById(R.id.work_preferences_send_button).isEnabled());
        // The expected list puts the newly chosen Monday ahead of the stored Friday.
        assertEquals(Arrays.asList("Monday", "Friday"), preferredDays());
    }
}
