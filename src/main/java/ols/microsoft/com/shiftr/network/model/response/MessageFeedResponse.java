package ols.microsoft.com.shiftr.network.model.response;

import java.util.List;

/**
 * The event a system message tells of: members added or removed, or a new conversation title.
 */
public class MessageFeedResponse {
    public String id;
    public String messageFeedType;
    public String feedCreatorId;
    public List<String> feedAffectedMemberIds;
    public List<String> feedAffectedUserIds;
    public String newConversationTitle;

    public String getMessageFeedType() {
        return messageFeedType;
    }
}
