/*
 * Wraps the fetched shift request in a one-field response; the field is null if it is never set.
 */
package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * One shift request.
 */
public class GetShiftRequest {

    public static class JsonResponse {
        public ShiftRequestResponse shiftRequest;
    }
}
