/*
 * Stand-in for Google Play services (not rebuilt): com.google.android.gms.common.api.Scope, an OAuth 2.0 scope
 * (not kept: the sign-in stand-in asks for none).
 */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
