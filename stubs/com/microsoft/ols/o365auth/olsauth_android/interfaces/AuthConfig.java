// Stands in for the maker's sign-in wrapper (o365auth): the settings it is started with. The app's
// AdalConfig implements it.
package com.microsoft.ols.o365auth.olsauth_android.interfaces;

public interface AuthConfig {

    /**
     * The resource that tickets are asked for by default.
     */
    String getAdalResourceId();
}
