/*
 * Registers a device push token: the request sends the token and platform with two registration
 * ids, and the reply returns a registration id pair. The same two ids are fields of the Logout
 * request.
 */
package ols.microsoft.com.shiftr.network.commands;

/**
 * Registers this device's push token, and answers with the device's registration ids.
 */
public class RegisterPlatformNotificationClient {

    public static class JsonRequest {
        public String registrationId;
        public String deviceToken;
        public String platform;
        public String failoverRegistrationId;

        public JsonRequest(String registrationId, String deviceToken, String platform, String failoverRegistrationId) {
            this.registrationId = registrationId;
            this.deviceToken = deviceToken;
            this.platform = platform;
            this.failoverRegistrationId = failoverRegistrationId;
        }
    }

    public static class JsonResponse {
        public String registrationId;
        public String failoverRegistrationId;
    }
}
