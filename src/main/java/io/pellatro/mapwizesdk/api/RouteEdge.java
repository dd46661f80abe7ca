/*
 * Directed edge between two indoor vertices, carrying a penalty plus per-mode duration and
 * average-speed maps keyed by mode string.
 */
package io.pellatro.mapwizesdk.api;

import java.util.Map;

class RouteEdge {

    private IndoorVertex destination;
    private IndoorVertex source;
    private double penalty;
    private Map<String,Double> durationByMode;
    private Map<String,Double> averageSpeedByMode;

    public RouteEdge(IndoorVertex source, IndoorVertex destination, double penalty, Map<String,Double> durationByMode, Map<String,Double> averageSpeedByMode) {
        // The arguments are stored crosswise: the field named destination holds the source vertex
        // and the field named source holds the destination. The getters and toString read the
        // opposite field, so getSource returns the source argument and getDestination returns the
        // destination argument.
        this.destination = source;
        this.source = destination;
        this.penalty = penalty;
        this.durationByMode = durationByMode;
        this.averageSpeedByMode = averageSpeedByMode;
    }

    IndoorVertex getDestination() {
        return source;
    }

    IndoorVertex getSource() {
        return destination;
    }

    @Override
    public String toString() {
        return "OLEdge{" +
                "source=" + destination +
                ", destination=" + source +
                ", penalty=" + penalty +
                ", durationByMode=" + durationByMode +
                ", averageSpeedByMode=" + averageSpeedByMode +
                '}';
    }

    Map<String,Double> getAverageSpeedByMode() {
        return averageSpeedByMode;
    }

    Map<String,Double> getDurationByMode() {
        return durationByMode;
    }
}
