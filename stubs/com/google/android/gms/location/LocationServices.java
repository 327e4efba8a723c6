// Stand-in for Google Play services' fused location provider: the services app is not on these
// machines, so it hands on to Android's own LocationManager, which does that work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location last = null;
            // Picks the newest fix among the providers enabled right now, not a fused estimate as
            // the real API gives.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener platformListener = listener::onLocationChanged;
            listeners.put(listener, platformListener);
            LocationManager manager = manager(client);
            for (String provider : manager.getProviders(true)) {
                // Each enabled provider reports on its own, so the listener can get interleaved
                // fixes; priority and fastest interval are ignored.
                manager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                manager(client).removeUpdates(platformListener);
            }
        }
    }
}
