/*
 * Stand-in for google-api-client-android (not rebuilt; its real token fetch needs Google Play services):
 * com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential, the HttpRequestInitializer
 * handed to Drive. It sends the selected account as the bearer token, which the Drive replacement
 * (stubs/drivereplacement) takes as the account whose files it serves.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    private GoogleAccountCredential() {}

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (selectedAccount != null) {
            request.getHeaders().setAuthorization("Bearer " + selectedAccount.name);
        }
    }
}
