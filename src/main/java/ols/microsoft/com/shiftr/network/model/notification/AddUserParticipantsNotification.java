package ols.microsoft.com.shiftr.network.model.notification;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;

/**
 * Payload of a new_user_participants notification, in user ids. The service also builds one from an
 * AddParticipantsNotification.
 */
public class AddUserParticipantsNotification {
    public String conversationId;
    public Date lastModifiedTime;
    public String userId;
    public List<String> addedUserIds;
    public List<UserReadResponse> userReads;
}
