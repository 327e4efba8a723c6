// Stand-in for Google Play services' Api type: it only names a service for GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
}
