package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Creates an account from an invite and answers with the new user and the invite's team.
 */
public class CreateAccount {

    public static class JsonRequest {
        public String firstName;
        public String lastName;
        public String email;
        public String password;
        public String inviteCode;

        public JsonRequest(String firstName, String lastName, String email, String password, String inviteCode) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
            this.inviteCode = inviteCode;
        }
    }

    public static class JsonResponse {
        public UserResponse user;
        public TeamResponse team;
    }
}
