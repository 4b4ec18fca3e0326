package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload shared by the new_shift_request, shift_request_updated and shift_request_deleted notifications.
 */
public class BaseShiftRequestNotification {
    public ShiftRequestResponse updatedShiftRequest;
}
