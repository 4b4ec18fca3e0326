/*
 * Marks a shift request read up to a time; the response returns the updated request and the new
 * unread count.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Marks a shift request read up to a time.
 */
public class SetShiftRequestRead {

    public static class JsonRequest {
        public Date lastReadTime;

        public JsonRequest(Date lastReadTime) {
            this.lastReadTime = lastReadTime;
        }
    }

    public static class JsonResponse {
        /**
         * Boxed, so it may be null.
         */
        public Integer unreadShiftRequests;
        public ShiftRequestResponse shiftRequest;
    }
}
