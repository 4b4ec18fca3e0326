package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;

import ols.microsoft.com.shiftr.network.model.response.MessageResponse;

/**
 * Payload of a new_user_message notification, in user ids. The service also builds one from a
 * CreateMessageNotification.
 */
public class CreateUserMessageNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public MessageResponse message;
    public String userId;
}
