package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A LatLng that also carries indoor x and y values and a GraphEdge reference.
 */
class IndoorLatLng extends LatLng {

    double indoorX;
    double indoorY;
    GraphEdge edge;

    IndoorLatLng(double latitude, double longitude, double indoorX, double indoorY, GraphEdge edge) {
        super(latitude, longitude);
        this.indoorX = indoorX;
        this.indoorY = indoorY;
        this.edge = edge;
    }
}
