// Stand-in for Google Play services' GoogleAuthException (play-services-auth-base), which
// google-api-client-android's GoogleAccountCredential links against: a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
