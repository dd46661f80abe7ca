// Stand-in for com.mapbox.android.core.location.LocationEngineRequest of Mapbox's Android core
// library (outside code, not rebuilt here): the update intervals asked of a location engine.
package com.mapbox.android.core.location;

public class LocationEngineRequest {

    private final long interval;
    private final long fastestInterval;

    private LocationEngineRequest(Builder builder) {
        this.interval = builder.interval;
        this.fastestInterval = builder.fastestInterval;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public static final class Builder {
        private final long interval;
        private long fastestInterval;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setFastestInterval(long interval) {
            this.fastestInterval = interval;
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
