/*
 * Stand-in for Google sign-in: the error a failed token request reports.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
