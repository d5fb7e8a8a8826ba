// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API and
// the options type it takes in GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/**
 * Carries no name, client builder or key, unlike the SDK's Api.
 */
public final class Api<O> {
}
