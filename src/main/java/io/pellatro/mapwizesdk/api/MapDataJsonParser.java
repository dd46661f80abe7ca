/*
 * Turns JSON strings from the map data endpoints into venue model objects, handing most element
 * parsing to PellatroJsonParser. parseMapData and parseFloorData read "featureCollection" as a
 * string and pass it to FeatureCollection.fromJson. parseVenue combines the icons, the floors and
 * direction modes grouped by universe id, and other lists into one VenueData. Required keys are
 * read with get* calls, so a missing or mistyped key throws JSONException to the caller. In this
 * file only organizationExternalIds and a floor's number and translations may be absent.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MapDataJsonParser {

    /**
     * Icons come from "icons" and the features from the "featureCollection" string; a missing key
     * throws JSONException before any VenueFeatures is built.
     */
    static VenueFeatures parseMapData(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        List<NamedImage> icons = parseIcons(jsonObject.getJSONObject("icons"));
        FeatureCollection mapFeatureCollection = FeatureCollection.fromJson(jsonObject.getString("featureCollection"));
        return new VenueFeatures(icons, mapFeatureCollection);
    }

    /**
     * Each key is a universe id and its value must be an array of floors; the HashMap keeps no key
     * order.
     */
    static Map<String, List<Floor>> parseFloorsByUniverse(JSONObject jsonObject) throws JSONException {
        Map<String, List<Floor>> floorsByUniverseId = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            floorsByUniverseId.put(key, parseFloors(jsonObject.getJSONArray(key)));
        }
        return floorsByUniverseId;
    }

    /**
     * Reads every part of the venue payload in turn, and the first failing key aborts the whole
     * parse with JSONException.
     */
    static VenueData parseVenue(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        List<NamedImage> icons = parseIcons(jsonObject.getJSONObject("icons"));
        Venue venue = PellatroJsonParser.parseVenue(jsonObject.getJSONObject("venue"));
        // organizationExternalIds stays null, rather than an empty list, when the key is absent or
        // holds JSON null.
        List<String> organizationExternalIds = null;
        if (jsonObject.has("organizationExternalIds") && !jsonObject.isNull("organizationExternalIds")) {
            organizationExternalIds = PellatroJsonParser.parseStrings(jsonObject.getJSONArray("organizationExternalIds"));
        }
        List<Universe> universes = PellatroJsonParser.parseUniverses(jsonObject.getJSONArray("accessibleUniverses"));
        Map<String, List<Floor>> floorsByUniverse = parseFloorsByUniverse(jsonObject.getJSONObject("floorsByUniverse"));
        List<StyleSheet> styleSheets = PellatroJsonParser.parseStyleSheets(jsonObject.getJSONArray("styleSheets"));
        Map<String, List<DirectionMode>> modesByUniverse = parseModesByUniverse(jsonObject.getJSONObject("modesByUniverse"));
        return new VenueData(venue, universes, floorsByUniverse, icons, styleSheets, modesByUniverse, organizationExternalIds);
    }

    /**
     * Builds one Floor per array element, keeping the array order.
     */
    static List<Floor> parseFloors(JSONArray jsonArray) throws JSONException {
        List<Floor> floors = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject floorJS = jsonArray.getJSONObject(i);
            Double number = null;
            // isNull is true both for a missing key and for JSON null, so {"name":"Ground"} and
            // {"number":null,"name":"Ground"} both give a Floor with a null number.
            if (!floorJS.isNull("number")) {
                number = floorJS.getDouble("number");
            }
            String name = floorJS.getString("name");
            // The Floor constructor that takes titles is chosen only when a "translations" key is
            // present.
            if (floorJS.has("translations")) {
                List<Title> titles = PellatroJsonParser.parseTitles(floorJS.optJSONArray("translations"));
                floors.add(new Floor(number, name, titles));
            } else {
                floors.add(new Floor(number, name));
            }
        }
        return floors;
    }

    static VenueContent parseFloorData(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        List<Layer2> layers = PellatroJsonParser.parseFloors(jsonObject.getJSONArray("layers"));
        FeatureCollection featureCollection = FeatureCollection.fromJson(jsonObject.getString("featureCollection"));
        String venueId = jsonObject.getString("venueId");
        String universeId = jsonObject.getString("universeId");
        // getDouble requires a numeric value, so the boxed floorNumber is never null here.
        Double floorNumber = jsonObject.getDouble("floorNumber");
        return new VenueContent(venueId, universeId, floorNumber, layers, featureCollection);
    }

    /**
     * Each key becomes the image name and its string value the image address; for example {"exit":
     * "<address>"} gives NamedImage("exit", "<address>").
     */
    static List<NamedImage> parseIcons(JSONObject jsonObject) throws JSONException {
        List<NamedImage> icons = new ArrayList<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String url = jsonObject.getString(key);
            icons.add(new NamedImage(key, url));
        }
        return icons;
    }

    /**
     * Same shape as parseFloorsByUniverse: each universe id maps to an array of direction modes,
     * each parsed by PellatroJsonParser.parseTravelMode.
     */
    static Map<String, List<DirectionMode>> parseModesByUniverse(JSONObject jsonObject) throws JSONException {
        Map<String, List<DirectionMode>> styleSheetsByUniverse = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            styleSheetsByUniverse.put(key, parseModes(jsonObject.getJSONArray(key)));
        }
        return styleSheetsByUniverse;
    }

    static List<DirectionMode> parseModes(JSONArray jsonArray) throws JSONException {
        List<DirectionMode> modes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject modeJS = jsonArray.getJSONObject(i);
            modes.add(PellatroJsonParser.parseTravelMode(modeJS));
        }
        return modes;
    }
}
