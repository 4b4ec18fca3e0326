package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Verifies a phone pin for the signed in user, and answers with the user and its verified phone number.
 */
public class VerifyUserPhonePinCode {

    public static class JsonRequest {
        public int pin;

        public JsonRequest(int pin) {
            this.pin = pin;
        }
    }

    public static class JsonResponse {
        public UserResponse user;
    }
}
