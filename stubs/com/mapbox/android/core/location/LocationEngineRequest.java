// Stand-in for com.mapbox.android.core.location.LocationEngineRequest of Mapbox's Android core
// library (outside code, not rebuilt here): the update intervals asked of a location engine. The
// one engine here (the map's) delivers the locations it is handed, so the intervals are not kept.
package com.mapbox.android.core.location;

public class LocationEngineRequest {

    private LocationEngineRequest() {
    }

    public static final class Builder {

        public Builder(long interval) {
        }

        public Builder setFastestInterval(long interval) {
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest();
        }
    }
}
