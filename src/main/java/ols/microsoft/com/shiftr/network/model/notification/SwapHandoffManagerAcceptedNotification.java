/*
 * Carries a list of shift requests, unlike the other swap handoff payloads, which carry a single
 * one.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Payload of a swap_handoff_manager_accepted notification.
 */
public class SwapHandoffManagerAcceptedNotification {
    public List<ShiftRequestResponse> updatedShiftRequests;
}
