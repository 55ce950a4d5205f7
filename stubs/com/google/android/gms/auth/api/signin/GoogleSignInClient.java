// Stand-in for Google Play services' GoogleSignInClient (play-services-auth): makes the sign-in intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Lacks the library's signOut and revokeAccess.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent of the account chooser; it carries what the options ask for. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.email)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_PROFILE, options.profile);
    }
}
