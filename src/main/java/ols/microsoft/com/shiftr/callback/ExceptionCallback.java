package ols.microsoft.com.shiftr.callback;

/**
 * Receives a failed sign-in: an error, or the user cancelling it.
 */
public interface ExceptionCallback {
    void onError(Exception exception);

    void onCancel();
}
