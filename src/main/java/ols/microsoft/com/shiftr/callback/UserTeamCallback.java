package ols.microsoft.com.shiftr.callback;

import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Receives the user and team of a created account, or the network error.
 */
public interface UserTeamCallback {
    void onAccountCreated(UserResponse user, TeamResponse team);

    boolean onNetworkError(NetworkError networkError);
}
