/*
 * Holds the answer to a shift request delete: the deleted request object itself, not just its id.
 */
package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

/**
 * Deletes a shift request.
 */
public class DeleteRequest {

    public static class JsonResponse {
        public ShiftRequestResponse deletedShiftRequest;
    }
}
