/*
 * Wraps the fetched conversation in a one-field response; the field is null if it is never set.
 */
package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

/**
 * One conversation.
 */
public class GetConversation {

    public static class JsonResponse {
        public ConversationResponse conversation;
    }
}
