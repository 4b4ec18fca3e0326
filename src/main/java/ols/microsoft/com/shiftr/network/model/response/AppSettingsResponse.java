package ols.microsoft.com.shiftr.network.model.response;

/**
 * The app settings the server sends with a team.
 */
public class AppSettingsResponse {
    public FlightSettingsResponse flightSettings;
}
