/*
 * Carries a single ScheduleResponse for the schedule this change names.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ScheduleResponse;

/**
 * Payload of a schedule_published notification.
 */
public class SchedulePublishedNotification {
    public ScheduleResponse schedule;
}
