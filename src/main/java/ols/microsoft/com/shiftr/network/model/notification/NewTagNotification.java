package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.TagResponse;

/**
 * Payload of a new_tag notification.
 */
public class NewTagNotification {
    public TagResponse tag;
}
