package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * One member's state in a conversation, as member-based conversations send it.
 */
public class ConversationMemberResponse {
    public String memberId;
    public Date userLastReadTime;
    public Boolean isMutedPermanently;
    public Date muteUntilTime;
    public Boolean isArchived;

    /**
     * The same state for the user behind this member.
     */
    public ConversationUserResponse createConversationUserResponseFromMemberResponse(String userId) {
        ConversationUserResponse conversationUserResponse = new ConversationUserResponse();
        conversationUserResponse.userId = userId;
        conversationUserResponse.userLastReadTime = userLastReadTime;
        conversationUserResponse.isMutedPermanently = isMutedPermanently;
        conversationUserResponse.muteUntilTime = muteUntilTime;
        conversationUserResponse.isArchived = isArchived;
        return conversationUserResponse;
    }
}
