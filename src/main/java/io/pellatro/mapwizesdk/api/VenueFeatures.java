/*
 * Pairs a list of named images with a GeoJSON feature collection, either as given or built from a
 * list of venues, with one image per venue in list order.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class VenueFeatures {
    private List<NamedImage> features;
    private FeatureCollection featureCollection;

    VenueFeatures(List<NamedImage> features, FeatureCollection featureCollection) {
        this.features = features;
        this.featureCollection = featureCollection;
    }

    public List<NamedImage> getFeatures() {
        return features;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }

    VenueFeatures(List<Venue> venues) {
        this.features = new ArrayList<>();
        for (Venue venue:venues
             ) {
            features.add(new NamedImage(venue.getIconUrl(), venue.getImageData()));
        }
        try {
            // If building the GeoJSON fails, the collection stays null while the images are
            // already filled in.
            featureCollection = FeatureCollection.fromJson(GeoJsonUtils.toVenuesGeoJson(venues));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
