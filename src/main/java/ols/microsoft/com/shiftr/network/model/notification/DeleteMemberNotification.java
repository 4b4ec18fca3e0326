package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

/**
 * Payload of a member_deleted notification.
 */
public class DeleteMemberNotification {
    public MemberResponse member;
}
