package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;

/**
 * Payload of a user_conversation_read notification, in user ids. The service also builds one from a
 * SetConversationReadNotification.
 */
public class SetUserConversationReadNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String userId;
    public List<UserReadResponse> userReads;
}
