/*
 * A manager declines a swap or handoff: the request sends a message and an eTag, and the response
 * holds the single updated request and the unread count.
 */
package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * A manager declines a swap or handoff request.
 */
public class SwapHandoffManagerDecline {

    public static class JsonRequest {
        public String message;
        public String eTag;

        public JsonRequest(String message, String eTag) {
            this.message = message;
            this.eTag = eTag;
        }
    }

    public static class JsonResponse {
        public Integer unreadShiftRequests;
        public ShiftRequestResponse shiftRequest;
    }
}
