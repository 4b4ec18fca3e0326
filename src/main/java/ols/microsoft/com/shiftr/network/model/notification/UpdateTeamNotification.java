package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.TeamResponse;

/**
 * Payload of a team_updated notification.
 */
public class UpdateTeamNotification {
    public TeamResponse team;
}
