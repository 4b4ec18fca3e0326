/*
 * Holds the bodies for a manager's answer to a time off request: the request carries the decision,
 * a message and the eTag, and the response carries the updated request, the shift and an unread
 * count.
 */
package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * A manager approves or declines a time off request.
 */
public class TimeOffManagerRequestComplete {

    public static class JsonRequest {
        public String message;
        public String eTag;
        public boolean isApproved;

        public JsonRequest(String message, String eTag, boolean isApproved) {
            this.message = message;
            this.eTag = eTag;
            this.isApproved = isApproved;
        }
    }

    public static class JsonResponse {
        /**
         * Boxed, so it stays null when the answer leaves the count out.
         */
        public Integer unreadShiftRequests;
        public ShiftRequestResponse updatedShiftRequest;
        public ShiftResponse updatedShift;
        public boolean isShiftPublished;
    }
}
