package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;

/**
 * Payload of a user_conversation_title_updated notification, in user ids. The service also builds one
 * from a SetConversationTitleNotification.
 */
public class SetUserConversationTitleNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String title;
    public String userId;
    public List<UserReadResponse> userReads;
}
