package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * Features the server turns on or off for a team.
 */
public class FlightSettingsResponse {
    public boolean useUserBasedConversations;
    public boolean allowShiftRequestSeenStates;
    public boolean allowShiftRequestUnreadCount;
    public boolean enableWorkPreferences;
    public Date minimumShiftRequestReadDate;
}
