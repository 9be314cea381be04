// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth, not available
// here): the failure a token request throws when it cannot be answered.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
