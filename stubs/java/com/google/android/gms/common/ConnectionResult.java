// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the reason
// handed to GoogleApiClient.OnConnectionFailedListener (never called here, see GoogleApiClient).
package com.google.android.gms.common;

/**
 * Empty here, unlike the SDK's class, which holds an error code.
 */
public class ConnectionResult {
}
