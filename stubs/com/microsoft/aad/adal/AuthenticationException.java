// Stands in for the ADAL sign-in library (com.microsoft.aad.adal): a failed sign-in or ticket
// request, with its code. The sign-in stand-in never fails, so nothing throws it here.
package com.microsoft.aad.adal;

public class AuthenticationException extends Exception {

    private final AuthErrorCode code;

    public AuthenticationException(AuthErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public AuthErrorCode getCode() {
        return code;
    }
}
