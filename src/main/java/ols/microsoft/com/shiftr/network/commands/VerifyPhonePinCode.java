package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.InviteLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;

/**
 * Verifies a phone pin, and answers with the users and invites found for the phone number.
 */
public class VerifyPhonePinCode {

    public static class JsonRequest {
        public int pin;

        public JsonRequest(int pin) {
            this.pin = pin;
        }
    }

    public static class JsonResponse {
        public List<UserLocationResponse> userLocations;
        public List<InviteLocationResponse> inviteLocations;
    }
}
