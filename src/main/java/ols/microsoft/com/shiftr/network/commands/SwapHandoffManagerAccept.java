/*
 * A manager approves a swap or handoff: the request sends a message and an eTag, and the response
 * lists the shifts removed, the shifts that replace them and the shift requests changed, with the
 * new unread count.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * A manager approves a swap or handoff request.
 */
public class SwapHandoffManagerAccept {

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
        public List<ShiftResponse> deletedShifts;
        public List<ShiftResponse> replacementShifts;
        public List<ShiftRequestResponse> updatedShiftRequests;
    }
}
