package ols.microsoft.com.shiftr.callback;

import ols.microsoft.com.shiftr.network.NetworkError;

/**
 * Receives the end of a call, or the network error. onNetworkError returns true when the error
 * was handled, false to let the service handle it.
 */
public interface NetworkErrorCallback {
    void onSuccess();

    boolean onNetworkError(NetworkError networkError);
}
