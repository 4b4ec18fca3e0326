package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;
import java.util.List;

/**
 * A conversation with its latest message and its participants, as users or as members.
 */
public class ConversationResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String conversationType;
    public String title;
    public String creatorId;
    public Date creationTime;
    public Date lastModifiedTime;
    public String nextMessageCursor;
    public MessageResponse latestMessage;
    public List<ConversationUserResponse> conversationUsers;
    public List<ConversationMemberResponse> conversationMembers;
}
