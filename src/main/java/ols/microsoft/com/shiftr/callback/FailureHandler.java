package ols.microsoft.com.shiftr.callback;

/**
 * Answer of a ticket request: one hook for the ticket and one for the exception that stopped it.
 */
public abstract class FailureHandler {
    public abstract void onTicket(String ticket);
    public abstract void onError(Exception exception);
}
