package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.ConversationMemberResponse;

/**
 * Payload of a conversation_options_updated notification, in member ids.
 */
public class SetConversationOptionsNotification {
    public String conversationId;
    public ConversationMemberResponse conversationMember;
}
