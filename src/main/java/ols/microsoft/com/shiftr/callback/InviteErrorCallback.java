package ols.microsoft.com.shiftr.callback;

import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * Receives an invite, or the network error. onNetworkError returns true when the error was
 * handled, false to let the service handle it.
 */
public interface InviteErrorCallback {
    void onInvite(InviteResponse invite);

    boolean onNetworkError(NetworkError networkError);
}
