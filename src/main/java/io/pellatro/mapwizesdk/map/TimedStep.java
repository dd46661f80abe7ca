package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * Marker carrying an optional duration, which is null when none is given.
 */
class TimedStep extends MapMarker {

    private Double duration = null;

    TimedStep(String id, LatLngFloor latLngFloor, MarkerStyle options, Double duration) {
        super(id, latLngFloor, options);
        this.duration = duration;
    }

    /**
     * Each call takes a fresh id from MapMarker.generateId.
     */
    static TimedStep create(LatLngFloor latLngFloor, MarkerStyle options, Double duration) {
        String id = MapMarker.generateId();
        return new TimedStep(id, latLngFloor, options, duration);
    }

    Double getDuration() {
        return duration;
    }

}
