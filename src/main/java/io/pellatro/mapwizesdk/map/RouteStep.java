package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * One navigation step pairing an index with its route and instruction; it is built only through
 * Builder.
 */
public class RouteStep {
    private int index;
    private NavigationRoute route;
    private LocationInfo instruction;

    public int getIndex() {
        return index;
    }

    private RouteStep(int index, LatLngFloor floor, NavigationRoute route, LocationInfo instruction) {
        this.index = index;
        this.route = route;
        this.instruction = instruction;
    }

    public NavigationRoute getRoute() {
        return route;
    }

    public LocationInfo getInstruction() {
        return instruction;
    }

    /**
     * Package-private builder; any field left unset is 0 or null in the built step.
     */
    static class Builder {

        private int index;
        private NavigationRoute route;
        private LocationInfo instruction;
        private LatLngFloor floor;

        Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        Builder setFloor(LatLngFloor floor) {
            this.floor = floor;
            return this;
        }

        Builder setRoute(NavigationRoute route) {
            this.route = route;
            return this;
        }

        Builder setInstruction(LocationInfo instruction) {
            this.instruction = instruction;
            return this;
        }

        RouteStep build() {
            return new RouteStep(index, floor, route, instruction);
        }
    }
}
