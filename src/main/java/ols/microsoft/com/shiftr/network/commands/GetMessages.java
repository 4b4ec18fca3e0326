package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MessageResponse;

/**
 * A page of messages of a conversation and the cursor of the next page.
 */
public class GetMessages {

    public static class JsonResponse {
        public List<MessageResponse> messages;
        public String nextCursor;
    }
}
