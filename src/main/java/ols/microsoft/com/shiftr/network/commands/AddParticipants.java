package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;

/**
 * Adds participants to a conversation.
 */
public class AddParticipants {

    public static class JsonRequest {
        public List<InviteeRequest> invitees;

        public JsonRequest(List<InviteeRequest> invitees) {
            this.invitees = invitees;
        }
    }

    public static class JsonResponse {
        public String conversationId;
        public Date lastModifiedTime;
        public Date userLastReadTime;
        public List<String> addedMemberIds;
        public List<String> addedUserIds;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
