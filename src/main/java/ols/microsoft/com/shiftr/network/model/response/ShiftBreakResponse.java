package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * A break of a shift; duration is in minutes.
 */
public class ShiftBreakResponse {
    public String id;
    public Integer duration;
    public String breakType;
    public Date startTime;

    public String getBreakType() {
        return breakType;
    }
}
