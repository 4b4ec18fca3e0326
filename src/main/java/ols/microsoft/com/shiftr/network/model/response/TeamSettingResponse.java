package ols.microsoft.com.shiftr.network.model.response;

/**
 * One setting of a team, named by settingType; an empty value means the default value.
 */
public class TeamSettingResponse {
    public String teamId;
    public String settingType;
    public String value;
    public String defaultValue;

    public boolean isStartingDayOfWeekTeamSetting() {
        return "StartingDayOfWeek".equals(settingType);
    }

    public boolean isTimeZoneOlsonCodeTeamSetting() {
        return "TimeZoneOlsonCode".equals(settingType);
    }
}
