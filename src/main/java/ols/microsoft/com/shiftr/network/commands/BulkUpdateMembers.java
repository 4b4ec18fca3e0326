package ols.microsoft.com.shiftr.network.commands;

/**
 * Updates several members at once. The app does not send it.
 */
public class BulkUpdateMembers {

    public static class JsonRequest {
    }

    public static class JsonResponse {
    }
}
