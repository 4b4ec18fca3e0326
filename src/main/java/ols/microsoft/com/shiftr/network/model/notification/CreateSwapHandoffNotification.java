/*
 * Holds a single ShiftRequestResponse, the one request this change refers to.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload of a create_swap_handoff notification.
 */
public class CreateSwapHandoffNotification {
    public ShiftRequestResponse shiftRequest;
}
