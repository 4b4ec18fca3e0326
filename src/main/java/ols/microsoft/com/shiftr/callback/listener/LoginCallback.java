package ols.microsoft.com.shiftr.callback.listener;

import ols.microsoft.com.shiftr.callback.ExceptionCallback;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Receives the outcome of a sign-in. onNetworkError returns true when the error was handled,
 * false to let the service handle it.
 */
public interface LoginCallback extends ExceptionCallback {
    void onLoginSuccess(UserResponse user);

    boolean onNetworkError(NetworkError networkError);

    void onAlreadyLoggedIn();
}
