package ols.microsoft.com.shiftr.callback;

import ols.microsoft.com.shiftr.network.NetworkError;

/**
 * Receives a number from the service, or the network error. onNetworkError returns true when the
 * error was handled, false to let the service handle it.
 */
public interface IntErrorCallback {
    void onSuccess(int result);

    boolean onNetworkError(NetworkError networkError);
}
