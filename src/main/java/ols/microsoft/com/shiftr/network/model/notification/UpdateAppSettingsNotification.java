/*
 * Carries the app settings, whose flight settings switch team features on or off.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.AppSettingsResponse;

/**
 * Payload of an app_settings_updated notification.
 */
public class UpdateAppSettingsNotification {
    public AppSettingsResponse appSettings;
}
