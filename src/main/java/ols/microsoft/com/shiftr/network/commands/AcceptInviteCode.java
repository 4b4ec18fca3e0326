package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.TeamResponse;

/**
 * Accepts an invite code and joins its team.
 */
public class AcceptInviteCode {

    public static class JsonRequest {
        public String inviteCode;

        public JsonRequest(String inviteCode) {
            this.inviteCode = inviteCode;
        }
    }

    public static class JsonResponse {
        public TeamResponse team;
    }
}
