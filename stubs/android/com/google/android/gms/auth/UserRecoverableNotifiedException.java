// Stand-in for com.google.android.gms.auth.UserRecoverableNotifiedException (Google Play services auth,
// not available here): a token failure the user was told about by a notification.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {

    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
