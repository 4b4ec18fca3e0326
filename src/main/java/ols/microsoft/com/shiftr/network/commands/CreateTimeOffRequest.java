package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * Requests time off, and answers with the request and the time off shift made for it.
 */
public class CreateTimeOffRequest {

    public static class JsonRequest {
        public String notes;
        public String shiftRequestType;
        public Date startTime;
        public Date endTime;
        public String timeOffReasonId;

        public JsonRequest(String notes, String shiftRequestType, Date startTime, Date endTime, String timeOffReasonId) {
            this.notes = notes;
            this.shiftRequestType = shiftRequestType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.timeOffReasonId = timeOffReasonId;
        }
    }

    public static class JsonResponse {
        public ShiftRequestResponse shiftRequest;
        public ShiftResponse shift;
    }
}
