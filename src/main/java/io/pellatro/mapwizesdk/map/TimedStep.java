package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * Marker carrying an optional target floor, which is null when none is given.
 */
class TimedStep extends MapMarker {

    private Double targetFloor = null;

    TimedStep(String id, LatLngFloor latLngFloor, MarkerStyle options, Double targetFloor) {
        super(id, latLngFloor, options);
        this.targetFloor = targetFloor;
    }

    /**
     * Each call takes a fresh id from MapMarker.generateId.
     */
    static TimedStep create(LatLngFloor latLngFloor, MarkerStyle options, Double targetFloor) {
        String id = MapMarker.generateId();
        return new TimedStep(id, latLngFloor, options, targetFloor);
    }

    Double getTargetFloor() {
        return targetFloor;
    }

}
