/*
 * Stand-in for google-api-client-android (not rebuilt):
 * com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException, an auth failure the
 * user can mend through the intent it carries.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
