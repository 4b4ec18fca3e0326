/*
 * Carries the conversation that gained participants, the added members and each member's read
 * time, all in member ids. Each field matches a user-id field of AddUserParticipantsNotification.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;

/**
 * Payload of a new_participants notification, in member ids.
 */
public class AddParticipantsNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String memberId;
    public List<String> addedMemberIds;
    public List<MemberReadResponse> conversationReads;
}
