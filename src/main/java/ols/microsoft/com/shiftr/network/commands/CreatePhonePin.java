package ols.microsoft.com.shiftr.network.commands;

/**
 * Asks for a pin to be sent to a phone number, by text or, with retry, by a call.
 */
public class CreatePhonePin {

    public static class JsonRequest {
        public String phoneNumber;
        public boolean retry;
        public String deviceType;

        public JsonRequest(String phoneNumber, boolean retry, String deviceType) {
            this.phoneNumber = phoneNumber;
            this.retry = retry;
            this.deviceType = deviceType;
        }
    }

    public static class JsonResponse {
        public int remainingAttempts;
    }
}
