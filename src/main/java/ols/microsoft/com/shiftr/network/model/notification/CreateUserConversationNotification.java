package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

/**
 * Payload of a new_user_conversation notification, in user ids. The service also builds one from a
 * CreateConversationNotification.
 */
public class CreateUserConversationNotification {
    public ConversationResponse conversation;
}
