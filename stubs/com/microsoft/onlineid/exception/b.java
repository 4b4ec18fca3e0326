// Stands in for an exception class of the Microsoft account sign-in library (com.microsoft.onlineid),
// kept under the shrunk name the app checks for; NetworkService leaves it out of the exception log.
package com.microsoft.onlineid.exception;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
