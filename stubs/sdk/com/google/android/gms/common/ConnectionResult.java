/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult. The stand-in
 * GoogleApiClient never fails to connect, so none is made; the type is here for
 * OnConnectionFailedListener's signature.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
