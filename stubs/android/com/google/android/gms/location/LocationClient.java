// Stand-in for Google Play Services' LocationClient, which no registry serves: it connects at once
// and hands location requests on to Android's LocationManager (GPS provider), so the fixes that
// the device delivers reach the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager locationManager;
    private final ConnectionCallbacks callbacks;
    private LocationListener listener;

    private final android.location.LocationListener forward = new android.location.LocationListener() {
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * connectionFailedListener is ignored, unlike the library, which reports failed connections to
     * it.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        callbacks.onConnected(null);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        // Holds only one listener, so a second request replaces the first.
        this.listener = listener;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                forward, Looper.getMainLooper());
    }

    public void disconnect() {
        removeLocationUpdates(listener);
    }

    /**
     * Ignores its argument and drops whatever listener is set, unlike the library, which removes
     * only the given one.
     */
    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(forward);
        this.listener = null;
    }
}
