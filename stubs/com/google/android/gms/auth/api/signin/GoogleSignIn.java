// Stand-in for Google Play services' GoogleSignIn (play-services-auth), which needs Play services on the
// device. The account chooser is this class's own call signInResult(signInIntent, email, name): a test or
// the start command calls it to pick an account, and gets the intent that the chooser hands back. The
// account read from that intent is remembered on the device (SharedPreferences), as Play services does.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_REQUEST_EMAIL = "request_email";
    static final String EXTRA_REQUEST_PROFILE = "request_profile";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_DISPLAY_NAME = "display_name";
    private static final String STORE = "google_sign_in";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    /** The chooser's answer to a sign-in intent: the picked account, with what the intent asked for. */
    public static Intent signInResult(Intent signInIntent, String email, String displayName) {
        Intent result = new Intent().putExtra(EXTRA_EMAIL, email);
        if (signInIntent.getBooleanExtra(EXTRA_REQUEST_PROFILE, false)) {
            result.putExtra(EXTRA_DISPLAY_NAME, displayName);
        }
        return result;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            // The library fails with an ApiException holding a status code; here it is a plain
            // Exception with the code in its message.
            return new Task<>(null, new Exception("12501: sign-in cancelled"));
        }
        String displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        // Saved only if getClient ran earlier in this process, since that sets appContext;
        // otherwise getLastSignedInAccount will not find this account.
        if (appContext != null) {
            appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                    .putString(EXTRA_EMAIL, email).putString(EXTRA_DISPLAY_NAME, displayName).apply();
        }
        return new Task<>(new GoogleSignInAccount(email, displayName), null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String email = store.getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, store.getString(EXTRA_DISPLAY_NAME, null));
    }
}
