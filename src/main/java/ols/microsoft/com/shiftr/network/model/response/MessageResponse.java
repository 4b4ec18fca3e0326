package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;
import java.util.List;

/**
 * A conversation message; a system message carries its feed event in messageFeed.
 */
public class MessageResponse {
    public String id;
    public String tenantId;
    public String conversationId;
    public String teamId;
    public String creatorId;
    public String text;
    public Date creationTime;
    public String messageType;
    public List<MessageAttachmentResponse> messageAttachments;
    public MessageFeedResponse messageFeed;

    public String getMessageType() {
        return messageType;
    }
}
