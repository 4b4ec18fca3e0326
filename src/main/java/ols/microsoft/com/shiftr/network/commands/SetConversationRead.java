/*
 * Marks a conversation read up to a time; the response returns the conversation's new modified
 * time and unread counts.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

/**
 * Marks a conversation read up to a time.
 */
public class SetConversationRead {

    public static class JsonRequest {
        public Date lastReadTime;

        public JsonRequest(Date lastReadTime) {
            this.lastReadTime = lastReadTime;
        }
    }

    public static class JsonResponse {
        public String conversationId;
        public Date lastModifiedTime;
        /**
         * The counts are boxed and may be null.
         */
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
