package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * A schedule of the team: the span of time it covers.
 */
public class ScheduleResponse {
    public String id;
    public String teamId;
    public Date startTime;
    public Date endTime;
}
