package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Logs the ticket's user in on this device type, and answers with the user and a blob token.
 */
public class Login {

    public static class JsonRequest {
        public String deviceType;

        public JsonRequest(String deviceType) {
            this.deviceType = deviceType;
        }
    }

    public static class JsonResponse {
        public UserResponse loggedInUser;
        public GetBlobToken.JsonResponse blobToken;
    }
}
