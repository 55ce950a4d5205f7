// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Set even without requestEmail, where the library gives null.
     */
    public String getEmail() {
        return email;
    }

    /** Null unless the sign-in requested the profile. */
    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
