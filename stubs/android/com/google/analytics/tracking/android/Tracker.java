// Stand-in for the old Google Analytics SDK's Tracker, which no registry serves: it logs each hit
// it is sent instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", trackingId + " hit " + params);
    }
}
