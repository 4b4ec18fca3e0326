package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

/**
 * Payload of a members_updated notification. Any of the three lists may be absent.
 */
public class UpdateMembersNotification {
    public List<MemberResponse> membersToAdd;
    public List<MemberResponse> membersToUpdate;
    public List<MemberResponse> membersToDelete;
}
