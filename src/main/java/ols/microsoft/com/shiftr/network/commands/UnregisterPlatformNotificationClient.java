/*
 * Holds the bodies for dropping this device's push registration: the request names the main and
 * the failover registration ids, and the response has no fields.
 */
package ols.microsoft.com.shiftr.network.commands;

/**
 * Unregisters this device from push notifications.
 */
public class UnregisterPlatformNotificationClient {

    public static class JsonRequest {
        public String registrationId;
        public String failoverRegistrationId;

        public JsonRequest(String registrationId, String failoverRegistrationId) {
            this.registrationId = registrationId;
            this.failoverRegistrationId = failoverRegistrationId;
        }
    }

    public static class JsonResponse {
    }
}
