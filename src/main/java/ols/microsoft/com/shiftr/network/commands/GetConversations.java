package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

/**
 * A page of conversations and the cursor of the next page.
 */
public class GetConversations {

    public static class JsonResponse {
        public List<ConversationResponse> conversations;
        public String nextCursor;
        public Integer unreadUserConversations;
        public Integer unreadTeamConversations;
        public Integer unreadConversations;
    }
}
