// Stands in for the maker's sign-in wrapper (o365auth): the answer to a ticket request.
package com.microsoft.ols.o365auth.olsauth_android.interfaces;

public interface AuthTicketCallback {

    void onSuccess(String ticket);

    void onCancel();

    void onFail(Exception exception);
}
