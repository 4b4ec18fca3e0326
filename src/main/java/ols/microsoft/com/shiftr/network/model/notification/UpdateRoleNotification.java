package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.RoleResponse;

/**
 * Payload of a role_updated notification.
 */
public class UpdateRoleNotification {
    public RoleResponse role;
}
