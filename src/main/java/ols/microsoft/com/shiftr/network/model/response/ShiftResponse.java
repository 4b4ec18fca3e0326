package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;
import java.util.List;

/**
 * A shift as the server sends it, with its breaks and the ids of its tags.
 */
public class ShiftResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String memberId;
    public String shiftType;
    public String title;
    public Date startTime;
    public Date endTime;
    public String notes;
    public String theme;
    public String state;
    public String eTag;
    public String timeOffReasonId;
    public List<String> tagIds;
    public List<ShiftBreakResponse> breaks;

    public String getShiftType() {
        return shiftType;
    }

    public String getShiftTheme() {
        return theme;
    }

    /**
     * A shift that is not published is stored as "Unpublished", so the queries for "Active"
     * shifts leave it out.
     */
    public String getShiftState(boolean isPublished) {
        return isPublished ? state : "Unpublished";
    }
}
