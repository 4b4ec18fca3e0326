/*
 * Carries a list of shifts, where DeleteShiftNotification carries a single one.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Payload of a shifts_deleted notification.
 */
public class DeleteShiftsNotification {
    public List<ShiftResponse> shifts;
}
