package ols.microsoft.com.shiftr.callback;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * Receives the pending invites of the user.
 */
public interface InvitesCallback {
    void onInvites(List<InviteResponse> invites);

    void onFailure();
}
