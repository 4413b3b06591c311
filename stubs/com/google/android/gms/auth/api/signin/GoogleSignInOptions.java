/*
 * Stand-in for Google Play services' sign-in (not rebuilt): com.google.android.gms.auth.api.signin.GoogleSignInOptions
 * and its Builder: the account to sign in and the scopes asked for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, new ArrayList<String>());

    final String accountName;
    final ArrayList<String> scopes;

    private GoogleSignInOptions(String accountName, ArrayList<String> scopes) {
        this.accountName = accountName;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String accountName;
        private final ArrayList<String> scopes;

        public Builder(GoogleSignInOptions options) {
            accountName = options.accountName;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope other : scopes) {
                this.scopes.add(other.getScopeUri());
            }
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName, scopes);
        }
    }
}
