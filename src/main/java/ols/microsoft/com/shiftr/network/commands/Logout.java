/*
 * Covers logging out: the request names the device, its platform and two push registration ids,
 * and the reply has no fields.
 */
package ols.microsoft.com.shiftr.network.commands;

/**
 * Logs a user out of this device.
 */
public class Logout {

    public static class JsonRequest {
        public String registrationId;
        public String deviceId;
        public String platform;
        public String failoverRegistrationId;

        /**
         * Stores each argument as given, without null checks.
         */
        public JsonRequest(String registrationId, String deviceId, String platform, String failoverRegistrationId) {
            this.registrationId = registrationId;
            this.deviceId = deviceId;
            this.platform = platform;
            this.failoverRegistrationId = failoverRegistrationId;
        }
    }

    public static class JsonResponse {
    }
}
