package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;

/**
 * Payload of a user_participant_left notification, in user ids. The service also builds one from a
 * LeaveConversationNotification.
 */
public class UserParticipantLeftNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String userId;
    public String leavingUserId;
    public List<UserReadResponse> userReads;
}
