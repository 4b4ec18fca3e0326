package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.TagResponse;

/**
 * Payload of a tag_updated notification.
 */
public class UpdateTagNotification {
    public TagResponse tag;
}
