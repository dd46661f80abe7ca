package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A LatLng that also carries indoor x and y values and an EdgeMatcher reference.
 */
class IndoorLatLng extends LatLng {

    double indoorX;
    double indoorY;
    EdgeMatcher place;

    IndoorLatLng(double latitude, double longitude, double indoorX, double indoorY, EdgeMatcher place) {
        super(latitude, longitude);
        this.indoorX = indoorX;
        this.indoorY = indoorY;
        this.place = place;
    }
}
