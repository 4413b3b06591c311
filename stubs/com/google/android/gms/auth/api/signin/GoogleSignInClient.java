/*
 * Stand-in for Google Play services' sign-in (not rebuilt): com.google.android.gms.auth.api.signin.GoogleSignInClient.
 * Its sign-in intent opens Play services' sign-in screen for the account the options name; that screen answers
 * with an intent holding EXTRA_ACCOUNT_NAME when the user signed in, and without it when the user backed out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage("com.google.android.gms");
        intent.putExtra(EXTRA_ACCOUNT_NAME, options.accountName);
        return intent;
    }
}
