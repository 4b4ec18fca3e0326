/*
 * Carries a conversation's new read state in member ids. Unlike the sibling payloads, its read
 * list is named memberReads, not conversationReads.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;

/**
 * Payload of a conversation_read notification, in member ids.
 */
public class SetConversationReadNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String memberId;
    public List<MemberReadResponse> memberReads;
}
