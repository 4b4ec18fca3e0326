package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a shift_deleted notification.
 */
public class DeleteShiftNotification {
    public ShiftResponse shift;
}
