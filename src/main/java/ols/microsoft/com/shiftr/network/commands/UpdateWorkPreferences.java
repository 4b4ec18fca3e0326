/*
 * Builds the body that replaces the signed in member's work preferences from the model's
 * WorkPreference list, one WorkPreferencesDay per entry, and names the response that carries the
 * stored preferences.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.ArrayList;
import java.util.List;

import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.model.response.WorkPreferencesResponse;

/**
 * Replaces the work preferences of the signed in member. The eTag is the one the preferences were
 * read with.
 */
public class UpdateWorkPreferences {

    public static class WorkPreferencesDay {
        public String day;
        public String preferenceType;
    }

    public static class JsonRequest {
        public String eTag;
        public List<WorkPreferencesDay> workPreferencesDays = new ArrayList<>();

        public JsonRequest(List<WorkPreference> workPreferences) {
            for (WorkPreference workPreference : workPreferences) {
                WorkPreferencesDay day = new WorkPreferencesDay();
                day.day = workPreference.getDay();
                day.preferenceType = workPreference.getPreferenceType();
                workPreferencesDays.add(day);
                // Overwritten on each pass, so the request sends the last entry's eTag. For three
                // preferences it is the third one's, and an empty list leaves eTag null and sends
                // no days.
                eTag = workPreference.getETag();
            }
        }
    }

    public static class JsonResponse {
        public WorkPreferencesResponse workPreferences;
    }
}
