/*
 * Carries one ShiftRequestResponse for the request this change names.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload of a shift_request_read notification.
 */
public class SetShiftRequestReadNotification {
    public ShiftRequestResponse shiftRequest;
}
