package ols.microsoft.com.shiftr.callback;

import java.util.List;

import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Receives the result of a verified phone pin: the signed in user, or the user locations and
 * invites found for the phone number.
 */
public interface UserInvitesCallback {
    void onUser(UserResponse user);

    void onUserLocations(List<UserLocationResponse> userLocations, List<InviteResponse> invites);

    boolean onNetworkError(NetworkError networkError);
}
