/*
 * Turns venue and route data into GeoJSON FeatureCollection text or objects for the map. Each
 * venue goes through two builders: one makes a Point feature at the venue position with its
 * default camera values, and the other uses the venue's stored GeoJSON geometry. Lists of LatLng
 * become LineString features with empty properties. Geometry is written longitude before latitude,
 * and any JSON failure is thrown to the caller as JSONException.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonUtils {

    /**
     * Emits two features per venue in the order point then shape, so n venues give 2n features; an
     * empty list gives a collection with an empty features array.
     */
    static String toVenuesGeoJson(List<Venue> venues) throws JSONException {
        JSONObject root = new JSONObject();
        root.accumulate("type", "FeatureCollection");

        JSONArray features = new JSONArray();

        for (Venue venue: venues) {
            features.put(venueToFeatureWithDefaults(venue));
            features.put(venueToFeature(venue));
        }
        root.accumulate("features", features);
        return root.toString();
    }

    private static JSONObject venueToFeature(Venue venue) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");

        // getDescription must hold JSON object text, which is parsed as is to become the geometry,
        // so malformed text throws JSONException and stops the whole collection.
        JSONObject geometry = new JSONObject(venue.getDescription());
        feature.accumulate("geometry", geometry);

        JSONObject properties = new JSONObject();
        properties.accumulate("icon-url", venue.getIconUrl());
        // The first localized title serves as the plain title, so a venue with no translations
        // throws IndexOutOfBoundsException here.
        properties.accumulate("title", venue.getLocalizedTitles().get(0).getTitle());
        properties.accumulate("_id", venue.getId());
        // Adds one property per language, such as title_fr. accumulate turns a repeated key into
        // an array, so two titles with the same language give title_fr holding both values.
        for (Translation translation : venue.getLocalizedTitles()) {
            properties.accumulate("title_" + translation.getLanguage(), translation.getTitle());
        }
        feature.accumulate("properties", properties);
        return feature;
    }

    private static JSONObject venueToFeatureWithDefaults(Venue venue) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");

        // getPosition returns null for a venue without a position, and pointToGeometry then throws
        // NullPointerException.
        JSONObject geometry = pointToGeometry(venue.getPosition());
        feature.accumulate("geometry", geometry);

        JSONObject properties = new JSONObject();
        properties.accumulate("icon-url", venue.getIconUrl());
        properties.accumulate("title", venue.getLocalizedTitles().get(0).getTitle());
        properties.accumulate("_id", venue.getId());
        properties.accumulate("default-zoom", venue.getDefaultZoom());
        properties.accumulate("default-bearing", venue.getDefaultBearing());
        properties.accumulate("default-pitch", venue.getDefaultPitch());
        properties.accumulate("default-floor", venue.getDefaultFloor());
        // The default center must be set. It is written as an object with named latitude and
        // longitude, not as a coordinate pair.
        JSONObject defaultCenter =  new JSONObject();
        defaultCenter.accumulate("latitude",venue.getDefaultCenter().getLatitude() );
        defaultCenter.accumulate("longitude", venue.getDefaultCenter().getLongitude());
        properties.accumulate("default-center", defaultCenter);
        for (Translation translation : venue.getLocalizedTitles()) {
            properties.accumulate("title_" + translation.getLanguage(), translation.getTitle());
        }
        feature.accumulate("properties", properties);
        return feature;
    }



    /**
     * Returns text, while pathsToGeoJson returns the JSONObject itself. Each inner list becomes
     * one LineString, and an empty inner list gives one with no coordinates.
     */
    public static String lineStringsToGeoJson(List<List<LatLng>> linestrings) throws JSONException {
        JSONObject root = new JSONObject();
        root.accumulate("type", "FeatureCollection");

        JSONArray features = new JSONArray();

        for (List<LatLng> linestring: linestrings) {
            features.put(lineStringToFeature(linestring));
        }

        root.accumulate("features", features);

        return root.toString();

    }

    private static JSONObject lineStringToFeature(List<LatLng> linestring) throws JSONException {
        JSONObject geometry = new JSONObject();
        geometry.accumulate("type", "LineString");

        JSONArray coordinates = new JSONArray();
        for (LatLng position: linestring) {
            JSONArray point = new JSONArray();
            // GeoJSON puts longitude first, so LatLng(48.85, 2.35) is written as [2.35, 48.85].
            point.put(position.getLongitude());
            point.put(position.getLatitude());
            coordinates.put(point);
        }
        geometry.accumulate("coordinates", coordinates);

        JSONObject feature = new JSONObject();
        feature.accumulate("type", "Feature");
        feature.accumulate("geometry", geometry);
        feature.accumulate("properties", new JSONObject());
        return feature;
    }
    /**
     * Builds a bare Point geometry with the same longitude-first pair, which the caller wraps in a
     * feature.
     */
    private static JSONObject pointToGeometry(LatLng position) throws JSONException {
        JSONObject point = new JSONObject();
        point.accumulate("type", "Point");

        JSONArray coordinates = new JSONArray();

        coordinates.put(position.getLongitude());
        coordinates.put(position.getLatitude());

        point.accumulate("coordinates", coordinates);
        return point;
    }
    /**
     * Builds the same LineString features as lineStringToFeature, here from each route's getPath
     * list, one feature per route.
     */
    public static JSONObject pathsToGeoJson(List<Route> paths) throws JSONException {
        JSONObject root = new JSONObject();
        root.accumulate("type", "FeatureCollection");

        JSONArray features = new JSONArray();

        for ( Route path : paths) {
            JSONObject geometry = new JSONObject();
            geometry.accumulate("type", "LineString");

            JSONArray coordinates = new JSONArray();
            for (LatLng position : path.getPath()) {
                JSONArray point = new JSONArray();
                point.put(position.getLongitude());
                point.put(position.getLatitude());
                coordinates.put(point);
            }
            geometry.accumulate("coordinates", coordinates);

            JSONObject feature = new JSONObject();
            feature.accumulate("type", "Feature");
            feature.accumulate("geometry", geometry);
            feature.accumulate("properties", new JSONObject());
            features.put(feature);
        }
        root.accumulate("features", features);

        return root;
    }

}
