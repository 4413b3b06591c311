/*
 * Stand-in for Google Play services' sign-in (not rebuilt): com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes,
 * the status codes the app reads (values as Play services' CommonStatusCodes has them).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int NETWORK_ERROR = 7;
    public static final int ERROR = 13;
    public static final int CANCELED = 16;

    private GoogleSignInStatusCodes() {}

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case ERROR:
                return "ERROR";
            case CANCELED:
                return "CANCELED";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
