package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * One user's state in a conversation.
 */
public class ConversationUserResponse {
    public String userId;
    public Date userLastReadTime;
    public Boolean isMutedPermanently;
    public Date muteUntilTime;
    public Boolean isArchived;
}
