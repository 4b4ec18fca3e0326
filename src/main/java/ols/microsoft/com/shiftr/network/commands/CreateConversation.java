package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;
import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

/**
 * Creates a conversation with the invitees and its first message.
 */
public class CreateConversation {

    public static class JsonRequest {
        public String conversationType;
        public String title;
        public List<InviteeRequest> invitees;
        public CreateMessage.JsonRequest message;

        public JsonRequest(String conversationType, String title, List<InviteeRequest> invitees, CreateMessage.JsonRequest message) {
            this.conversationType = conversationType;
            this.title = title;
            this.invitees = invitees;
            this.message = message;
        }
    }

    public static class JsonResponse {
        public ConversationResponse conversation;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
