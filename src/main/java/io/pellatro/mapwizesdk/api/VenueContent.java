/*
 * Read-only result of a venue content fetch for one universe and floor. It holds the Layer2 items
 * and the map features as a FeatureCollection, both returned as given.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

public class VenueContent {
    private List<Layer2> items;
    private FeatureCollection featureCollection;

    VenueContent(String venueId, String universeId, Double floor, List<Layer2> items, FeatureCollection featureCollection) {

        this.items = items;
        this.featureCollection = featureCollection;
    }


    public List<Layer2> getItems() {
        return items;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
