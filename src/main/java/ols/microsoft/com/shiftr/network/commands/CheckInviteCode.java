package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * Checks an invite code and answers with its invite.
 */
public class CheckInviteCode {

    public static class JsonResponse {
        public InviteResponse invite;
    }
}
