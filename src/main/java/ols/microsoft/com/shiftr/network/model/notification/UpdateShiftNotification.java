/*
 * Same shape as NewShiftNotification: one shift and whether it is published.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a shift_updated notification.
 */
public class UpdateShiftNotification {
    public ShiftResponse shift;
    public boolean isShiftPublished;
}
