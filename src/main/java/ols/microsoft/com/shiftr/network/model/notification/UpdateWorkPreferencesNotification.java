/*
 * Carries the work preferences in the same shape as the UpdateWorkPreferences response.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.WorkPreferencesResponse;

/**
 * Payload of a work_preferences_updated notification.
 */
public class UpdateWorkPreferencesNotification {
    public WorkPreferencesResponse workPreferences;
}
