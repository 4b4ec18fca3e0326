package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.RoleResponse;

/**
 * Payload of a new_role notification.
 */
public class NewRoleNotification {
    public RoleResponse role;
}
