package ols.microsoft.com.shiftr.network.model.response;

import java.util.List;

/**
 * A member's work preference for each day of the week.
 */
public class WorkPreferencesResponse {
    public String memberId;
    public String eTag;
    public List<WorkPreferencesDayResponse> workPreferencesDays;
}
