/*
 * Holds one day's work preference together with the ETag of the response it came from.
 * fromResponses turns each day entry of a response into a WorkPreference carrying that
 * response-level ETag, and copy and clone duplicate an instance field by field.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.WorkPreferencesDayResponse;
import ols.microsoft.com.shiftr.network.model.response.WorkPreferencesResponse;

public class WorkPreference {
    private String day;
    private String preferenceType;
    private String eTag;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public WorkPreference(String day, String preferenceType, String eTag) {
        this.day = day;
        this.preferenceType = preferenceType;
        this.eTag = eTag;
    }

    public WorkPreference() {
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getPreferenceType() {
        return preferenceType;
    }

    public void setPreferenceType(String preferenceType) {
        this.preferenceType = preferenceType;
    }

    public String getETag() {
        return this.eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public WorkPreference copy() {
        return new WorkPreference(day, preferenceType, eTag);
    }

    public static List<WorkPreference> fromResponses(WorkPreferencesResponse workPreferencesResponse) {
        List<WorkPreference> workPreferences = new ArrayList<>();
        // Output keeps the response's day order, and every entry receives the single ETag of the
        // whole response rather than one per day.
        for (WorkPreferencesDayResponse workPreferencesDayResponse : workPreferencesResponse.workPreferencesDays) {
            workPreferences.add(WorkPreference.fromDayResponse(workPreferencesDayResponse, workPreferencesResponse.eTag));
        }
        return workPreferences;
    }

    public static WorkPreference fromDayResponse(WorkPreferencesDayResponse workPreferenceDay, String eTag) {
        return new WorkPreference(workPreferenceDay.day, workPreferenceDay.getPreferenceType(), eTag);

    }

}
