/*
 * Stand-in for Google Play services' sign-in (not rebuilt): com.google.android.gms.auth.api.signin.GoogleSignInOptions
 * and its Builder: the account to sign in. The scopes and e-mail asked for are taken and not kept (nothing reads them).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    public static final class Builder {
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            accountName = options.accountName;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
