// Stand-in for Google Play Services' LocationRequest, which no registry serves: the interval that
// the stand-in LocationClient hands on to Android's LocationManager, whose GPS provider is the high
// accuracy one.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignores the priority, which the library stores and uses.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
