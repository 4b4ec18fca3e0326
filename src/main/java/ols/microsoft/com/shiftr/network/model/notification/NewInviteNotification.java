package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * Payload of a new_invite notification.
 */
public class NewInviteNotification {
    public InviteResponse invite;
}
