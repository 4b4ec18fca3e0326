/*
 * Carries a list of shift requests rather than the single request that
 * BaseShiftRequestNotification holds.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload of a shift_requests_deleted notification.
 */
public class DeleteShiftRequestsNotification {
    public List<ShiftRequestResponse> updatedShiftRequests;
}
