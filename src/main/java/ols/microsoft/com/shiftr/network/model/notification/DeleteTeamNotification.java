package ols.microsoft.com.shiftr.network.model.notification;

/**
 * Payload of a team_deleted notification.
 */
public class DeleteTeamNotification {
    public String teamId;
}
