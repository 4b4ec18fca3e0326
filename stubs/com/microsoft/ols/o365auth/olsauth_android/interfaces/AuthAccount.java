// Stands in for the maker's sign-in wrapper (o365auth): the signed-in account as the wrapper sees
// it. The app's User implements it.
package com.microsoft.ols.o365auth.olsauth_android.interfaces;

public interface AuthAccount {

    /**
     * The account's sign-in name (its email address).
     */
    String getUpn();
}
