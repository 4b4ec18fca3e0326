package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ConversationUserResponse;

/**
 * Payload of a user_conversation_options_updated notification, in user ids. The service also builds
 * one from a SetConversationOptionsNotification.
 */
public class SetUserConversationOptionsNotification {
    public String conversationId;
    public ConversationUserResponse conversationUser;
}
