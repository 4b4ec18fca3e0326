package ols.microsoft.com.shiftr.callback;

/**
 * Error sink with one hook for a plain message and one for an exception.
 */
public abstract class FailureHandler {
    public abstract void onErrorMessage(String errorMessage);
    public abstract void onError(Exception 捕まえ);
}
