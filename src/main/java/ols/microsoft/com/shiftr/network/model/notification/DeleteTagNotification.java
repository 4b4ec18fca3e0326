package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.TagResponse;

/**
 * Payload of a tag_deleted notification.
 */
public class DeleteTagNotification {
    public TagResponse tag;
}
