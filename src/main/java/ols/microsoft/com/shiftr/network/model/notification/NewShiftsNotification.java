package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a new_shifts notification. Either list may be absent.
 */
public class NewShiftsNotification {
    public List<ShiftResponse> publishedAssignedShifts;
    public List<ShiftResponse> publishedOtherShifts;
}
