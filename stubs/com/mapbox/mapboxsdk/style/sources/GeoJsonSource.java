// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource of the Mapbox Maps SDK for Android
// (a renderer that is not rebuilt here). Keeps the features last set; GeoJSON text is parsed with
// the real com.mapbox.geojson package, and text that does not parse leaves the source empty.
package com.mapbox.mapboxsdk.style.sources;

import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection == null || featureCollection.features() == null
                ? new ArrayList<>() : new ArrayList<>(featureCollection.features());
    }

    public void setGeoJson(String json) {
        List<Feature> parsed = new ArrayList<>();
        try {
            if (json != null && json.contains("\"FeatureCollection\"")) {
                setGeoJson(FeatureCollection.fromJson(json));
                return;
            }
            if (json != null) {
                parsed.add(Feature.fromJson(json));
            }
        } catch (RuntimeException e) {
            Log.w("GeoJsonSource", "Source " + getId() + " holds no GeoJSON: " + e);
        }
        features = parsed;
    }

    /** The features held that pass the filter (all of them for a null filter), zoom taken as 0. */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            // Only a filter that evaluates to exactly true keeps a feature, so a filter using an
            // operator that evaluate does not know gives null and drops every feature. Each held
            // feature comes back once and whole, while the SDK returns features from its loaded
            // tiles, which can be clipped or repeated across tiles.
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature, 0))) {
                result.add(feature);
            }
        }
        return result;
    }
}
