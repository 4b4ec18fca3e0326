// Stands in for the ADAL sign-in library (com.microsoft.aad.adal): the error codes that the app's
// NetworkService tells apart.
package com.microsoft.aad.adal;

public enum AuthErrorCode {
    AUTHORIZATION_CODE_NOT_EXCHANGED_FOR_TOKEN,
    SERVER_INVALID_REQUEST,
    DEVICE_CONNECTION_IS_NOT_AVAILABLE,
    AUTH_FAILED_NO_TOKEN,
    AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED
}
