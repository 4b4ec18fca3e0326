package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * A note of the team's schedule.
 */
public class NoteResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String noteType;
    public Date startTime;
    public Date endTime;
    public String text;
    public String state;
    public String eTag;

    public String getNoteType() {
        return noteType;
    }

    /**
     * A note that is not published is stored as "Unpublished", so the queries for "Active" notes
     * leave it out.
     */
    public String getState(boolean isPublished) {
        return isPublished ? state : "Unpublished";
    }
}
