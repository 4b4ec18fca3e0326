/*
 * Carries one shift request as the server's reply gives it: its type, state and time span, the
 * sender's, receiver's and manager's messages, the member and shift ids involved, the creation,
 * change and response times, and the members' read records. The fields are public and read
 * directly; the two getters expose only the type and the state.
 */
package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;
import java.util.List;

/**
 * A swap, offer or time-off request. otherShiftInfo is present for a swap only.
 */
public class ShiftRequestResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String shiftRequestType;
    public String state;
    public Date startTime;
    public Date endTime;
    public String senderMessage;
    public String receiverMessage;
    public String managerMessage;
    public Date creationTime;
    public Date lastModifiedTime;
    public Date receiverResponseTime;
    public String eTag;
    public String shiftId;
    public OtherShiftInfo otherShiftInfo;
    public String senderMemberId;
    public String receiverMemberId;
    public String managerMemberId;
    public String timeOffReasonId;
    public List<MemberReadResponse> memberReads;

    public String getShiftRequestType() {
        return shiftRequestType;
    }

    /**
     * Returns the state field, although the getter's name differs from the field's.
     */
    public String getShiftRequestState() {
        return state;
    }

    /**
     * The receiver's shift offered in a swap.
     */
    public static class OtherShiftInfo {
        public String shiftId;
        public Date startTime;
        public Date endTime;
    }
}
