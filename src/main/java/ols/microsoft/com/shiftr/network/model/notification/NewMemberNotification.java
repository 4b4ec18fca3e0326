package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

/**
 * Payload of a new_member notification.
 */
public class NewMemberNotification {
    public MemberResponse member;
}
