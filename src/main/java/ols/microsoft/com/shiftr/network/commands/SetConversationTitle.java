/*
 * Renames a conversation; the response echoes the stored title, the modified time and unread
 * counts.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

/**
 * Sets the title of a conversation.
 */
public class SetConversationTitle {

    public static class JsonRequest {
        public String title;

        /**
         * The title is stored as given, with no check for null or empty text.
         */
        public JsonRequest(String title) {
            this.title = title;
        }
    }

    public static class JsonResponse {
        public String conversationId;
        public String title;
        public Date lastModifiedTime;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
