package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

/**
 * Payload of a new_conversation notification, in member ids.
 */
public class CreateConversationNotification {
    public ConversationResponse conversation;
}
