// Stands in for the maker's sign-in wrapper (o365auth): the answer to a sign-in or sign-up.
package com.microsoft.ols.o365auth.olsauth_android.interfaces;

public interface AuthSignInCallback {

    /**
     * The account signed in, with a ticket for it.
     */
    void onSuccess(String username, String ticket);

    void onFail(Exception exception);

    void onCancel();
}
