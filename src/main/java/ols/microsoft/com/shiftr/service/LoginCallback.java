package ols.microsoft.com.shiftr.service;

/**
 * Told how a sign-in attempt ended, for example by the already-logged-in dialog.
 */
public interface LoginCallback {
    void onLoginResult(boolean success);
}
