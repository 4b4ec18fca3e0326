/*
 * Carries one team setting, not the whole list that a new team sends.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.TeamSettingResponse;

/**
 * Payload of an update_team_setting notification.
 */
public class UpdateTeamSettingNotification {
    public TeamSettingResponse teamSetting;
}
