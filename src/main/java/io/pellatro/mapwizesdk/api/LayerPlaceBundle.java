package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Pairs a list of layers with a list of places. It keeps the lists passed in without copying them.
 */
class LayerPlaceBundle {

    List<IndoorVertex> layers ;
    List<EdgeMatcher> places;

    public LayerPlaceBundle(List<IndoorVertex> layers, List<EdgeMatcher> places) {
        this.layers = layers;
        this.places = places;
    }
}
