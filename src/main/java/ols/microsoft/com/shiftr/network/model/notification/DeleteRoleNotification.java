package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.RoleResponse;

/**
 * Payload of a role_deleted notification.
 */
public class DeleteRoleNotification {
    public RoleResponse role;
}
