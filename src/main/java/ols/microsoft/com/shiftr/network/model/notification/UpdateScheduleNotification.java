package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ScheduleResponse;

/**
 * Payload of a schedule_updated or schedule_deleted notification.
 */
public class UpdateScheduleNotification {
    public ScheduleResponse schedule;
}
