package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;

import ols.microsoft.com.shiftr.network.model.response.MessageResponse;

/**
 * Payload of a new_message notification, in member ids.
 */
public class CreateMessageNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public MessageResponse message;
}
