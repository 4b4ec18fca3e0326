package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * One shift, and whether it is published.
 */
public class GetShift {

    public static class JsonResponse {
        public ShiftResponse shift;
        public boolean isShiftPublished;
    }
}
