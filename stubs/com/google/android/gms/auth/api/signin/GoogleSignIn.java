/*
 * Stand-in for Google Play services' sign-in (not rebuilt): com.google.android.gms.auth.api.signin.GoogleSignIn,
 * with only the members the app calls. The signed-in account is the one the sign-in screen's result names
 * (GoogleSignInClient.EXTRA_ACCOUNT_NAME); it is kept in preferences, so getLastSignedInAccount finds it on later starts.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "defaultGoogleSignInAccount";

    private static Context context;

    private GoogleSignIn() {}

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        GoogleSignIn.context = context.getApplicationContext();
        String accountName = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        return (accountName != null) ? new GoogleSignInAccount(accountName) : null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        GoogleSignIn.context = context.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    /**
     * A result that names no account (the user backed out of the sign-in screen) fails with
     * GoogleSignInStatusCodes.CANCELED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = (data != null) ? data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_NAME) : null;
        if (accountName == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.CANCELED));
        }
        if (context != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, accountName).apply();
        }
        return new Task<>(new GoogleSignInAccount(accountName), null);
    }
}
