package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

/**
 * Payload of a member_updated notification.
 */
public class UpdateMemberNotification {
    public MemberResponse member;
}
