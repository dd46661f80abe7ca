// Stand-in for Play services location (com.google.android.gms:play-services-location): how often
// and how precisely locations are wanted. High accuracy uses GPS besides the network provider.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long fastestInterval = 600000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /** Locations come at the fastest interval. */
    public LocationRequest setInterval(long millis) {
        // The interval is ignored here, unlike Play services, which keeps it as the wanted update
        // rate; only the fastest interval is kept.
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
