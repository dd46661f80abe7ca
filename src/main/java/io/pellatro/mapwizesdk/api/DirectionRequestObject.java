/*
 * Holds the inputs of one direction request: a start point, a list of destinations, optional
 * waypoints, the direction mode and option switches.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

class DirectionRequestObject {
    private DirectionMode directionMode;
    private DirectionPointWrapper from;
    /**
     * Several destinations, each a point wrapper, as against the single from point.
     */
    private List<DirectionPointWrapper> to;
    private boolean isWaypointOptimize;
    private List<DirectionPointWrapper> waypoints;
    private boolean isTrafficAware;
    /**
     * Boxed, unlike the two primitive switches above, so it can be null as well as true or false.
     */
    private Boolean optimize;

    DirectionPointWrapper getFrom() {
        return from;
    }

    List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    /**
     * The text leaves out isTrafficAware and optimize.
     */
    @Override
    public String toString() {
        return "DirectionRequestObject{" +
                "from=" + from +
                ", to=" + to +
                ", waypoints=" + waypoints +
                ", directionMode=" + directionMode +
                ", isWaypointOptimize=" + isWaypointOptimize +
                '}';
    }

    void setFrom(DirectionPointWrapper from) {
        this.from = from;
    }

    boolean isWaypointOptimizeEnabled() {
        return isWaypointOptimize;
    }

    List<DirectionPointWrapper> getTo() {
        return to;
    }

    void setTo(List<DirectionPointWrapper> to) {
        this.to = to;
    }

    DirectionMode getDirectionMode() {
        return directionMode;
    }

    void setDirectionMode(DirectionMode directionMode) {
        this.directionMode = directionMode;
    }

    public Boolean getOptimize() {
        return optimize;
    }

    boolean isTrafficAware() {
        return isTrafficAware;
    }
}
