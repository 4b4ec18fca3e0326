package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * A page of shift requests, the cursor of the next page and the unread count.
 */
public class GetShiftRequests {

    public static class JsonResponse {
        public List<ShiftRequestResponse> shiftRequests;
        public String nextCursor;
        public Integer unreadShiftRequests;
    }
}
