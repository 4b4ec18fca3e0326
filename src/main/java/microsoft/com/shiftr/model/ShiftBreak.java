/*
 * Stores one break of a shift and builds breaks from network shift responses. Each break keeps the
 * id of its parent shift, which Shift.getBreaks queries by, and isPaid tells
 * Shift.getWorkedMinutes whether to subtract its duration.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftBreakResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

public class ShiftBreak {

    private String id;
    /**
     * Minutes, as Shift.getWorkedMinutes subtracts it from a minute count.
     */
    private Integer duration;
    private String breakType;
    private Date startTime;
    private String shiftId;

    public ShiftBreak() {
    }

    public ShiftBreak(String id, Integer duration, String breakType, Date startTime, String shiftId) {
        this.id = id;
        this.duration = duration;
        this.breakType = breakType;
        this.startTime = startTime;
        this.shiftId = shiftId;
    }


    /**
     * Returns the id field under the server-id name.
     */
    public String getServerId() {
        return id;
    }

    public void setServerId(String id) {
        this.id = id;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getBreakType() {
        return breakType;
    }

    public void setBreakType(String breakType) {
        this.breakType = breakType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public boolean isPaid() {
        // Any break type other than exactly "Paid", null included, counts as unpaid.
        return TextUtils.equals(getBreakType(), "Paid");
    }

    /**
     * Flattens the breaks of all given shifts into one list; a null list gives an empty one.
     */
    public static List<ShiftBreak> fromShiftResponses(List<ShiftResponse> shiftResponses) {
        List<ShiftBreak> shiftBreaks = new ArrayList<>();
        if (shiftResponses != null) {
            for (ShiftResponse response : shiftResponses) {
                shiftBreaks.addAll(breaksFromResponse(response));
            }
        }
        return shiftBreaks;
    }

    public static List<ShiftBreak> breaksFromResponse(ShiftResponse shiftResponse) {
        List<ShiftBreak> breaks = new ArrayList<>();
        // The response itself must be non-null; a null breaks list gives an empty list.
        if (shiftResponse.breaks != null) {
            for (ShiftBreakResponse response : shiftResponse.breaks) {
                breaks.add(fromBreakResponse(shiftResponse.id, response));
            }
        }
        return breaks;
    }

    public static ShiftBreak fromBreakResponse(String shiftId, ShiftBreakResponse breakResponse) {
        // Ties the break to the parent response's id rather than any id in the break response.
        return new ShiftBreak(breakResponse.id, breakResponse.duration, breakResponse.getBreakType(), breakResponse.startTime, shiftId);
    }
}
