package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a shifts_updated notification. Any of the four lists may be absent.
 */
public class UpdateShiftsNotification {
    public List<ShiftResponse> publishedAssignedShifts;
    public List<ShiftResponse> publishedOtherShifts;
    public List<ShiftResponse> unpublishedAssignedShifts;
    public List<ShiftResponse> unpublishedOtherShifts;
}
