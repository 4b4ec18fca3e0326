// Stands in for the ADAL sign-in library (com.microsoft.aad.adal): a sign-in the user cancelled.
package com.microsoft.aad.adal;

public class AuthenticationCancelError extends AuthenticationException {

    public AuthenticationCancelError(String message) {
        super(null, message);
    }
}
