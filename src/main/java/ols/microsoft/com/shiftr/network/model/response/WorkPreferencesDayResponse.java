package ols.microsoft.com.shiftr.network.model.response;

/**
 * The work preference for one day of the week.
 */
public class WorkPreferencesDayResponse {
    public String day;
    public String preferenceType;

    public String getPreferenceType() {
        return preferenceType;
    }
}
