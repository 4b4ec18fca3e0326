package ols.microsoft.com.shiftr.network;

/**
 * A retrofit callback that is also told when no ticket could be had for the call, in which case
 * the call is never sent.
 */
public abstract class RetrofitCallbackWithTicketFailure<T> extends RetrofitCallback<T> {

    public abstract void onTicketFail(Exception exception);
}
