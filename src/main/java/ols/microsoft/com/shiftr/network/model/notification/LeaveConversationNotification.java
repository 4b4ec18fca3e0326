/*
 * Carries the conversation a member left, which member left and the members' read times, all keyed
 * by member id.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;

/**
 * Payload of a participant_left notification, in member ids.
 */
public class LeaveConversationNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String leavingMemberId;
    public List<MemberReadResponse> conversationReads;
}
