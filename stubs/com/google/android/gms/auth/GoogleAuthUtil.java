// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base), which
// google-api-client-android's GoogleAccountCredential calls for an OAuth2 token. It gives a token only
// for the account signed in through the GoogleSignIn stand-in; the token names that account, and the
// Drive stand-in server (standin.DriveStandInServer) reads the account back from it.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Declares no IOException, which the library's getToken throws on network failure.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || scope == null) {
            throw new GoogleAuthException("BadRequest");
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !accountName.equals(account.getEmail())) {
            // The user has to sign this account in (and so grant access) first.
            throw new UserRecoverableAuthException("NeedPermission",
                    GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent());
        }
        // Any non-null scope gives the same token for an account.
        return "standin-" + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The stand-in keeps no token cache, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
