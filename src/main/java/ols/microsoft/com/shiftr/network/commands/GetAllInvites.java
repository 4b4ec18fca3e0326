package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * The pending invites of the signed in user.
 */
public class GetAllInvites {

    public static class JsonResponse {
        public List<InviteResponse> invites;
    }
}
