/*
 * Carries one shift and a flag telling whether that shift is published.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a new_shift notification.
 */
public class NewShiftNotification {
    public ShiftResponse shift;
    public boolean isShiftPublished;
}
