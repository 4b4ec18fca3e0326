package ols.microsoft.com.shiftr.network.commands;

/**
 * Creates several shifts at once. The app does not send it.
 */
public class BulkCreateShifts {

    public static class JsonRequest {
    }

    public static class JsonResponse {
    }
}
