/*
 * Changes a conversation's mute and archive options; the response echoes the stored options along
 * with the new unread counts.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

/**
 * Mutes, archives or unmutes a conversation for the signed in user.
 */
public class SetConversationOptions {

    /**
     * The request fields are boxed, so any of them may be left null.
     */
    public static class JsonRequest {
        public Boolean isMutedPermanently;
        public Boolean isArchived;
        public Date muteUntilTime;

        public JsonRequest(Boolean isMutedPermanently, Boolean isArchived, Date muteUntilTime) {
            this.isMutedPermanently = isMutedPermanently;
            this.isArchived = isArchived;
            this.muteUntilTime = muteUntilTime;
        }
    }

    public static class JsonResponse {
        public String conversationId;
        /**
         * Unlike the request, these flags are primitives and read false unless set.
         */
        public boolean isArchived;
        public boolean isMutedPermanently;
        public Date muteUntilTime;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
