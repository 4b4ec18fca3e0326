/*
 * Carries a single shift request, shaped like the receiver accepted payload.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload of a swap_handoff_receiver_declined notification.
 */
public class SwapHandoffReceiverDeclineNotification {
    public ShiftRequestResponse shiftRequest;
}
