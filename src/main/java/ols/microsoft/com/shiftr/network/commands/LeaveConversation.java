/*
 * Covers leaving a conversation: the request has no fields, and the response names the
 * conversation left along with three unread counts.
 */
package ols.microsoft.com.shiftr.network.commands;

/**
 * Leaves a conversation.
 */
public class LeaveConversation {

    public static class JsonRequest {
    }

    public static class JsonResponse {
        public String conversationId;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
