package ols.microsoft.com.shiftr.network.commands;

/**
 * Asks the service to send this device a test push notification.
 */
public class PushNotificationPing {

    public static class JsonRequest {
    }

    public static class JsonResponse {
    }
}
