// Stands in for the maker's sign-in wrapper (o365auth): the kinds of account it signs in.
package com.microsoft.ols.o365auth.olsauth_android.enums;

public enum AccountType {
    /**
     * A work or school account.
     */
    OrgID
}
