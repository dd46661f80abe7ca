/*
 * Converts JSON text describing venues, places, place lists, floors, style sheets, directions,
 * navigation links, routing graphs, user profiles, issues and API errors into the SDK's model
 * objects, using org.json for reading and the GeoJSON library for shapes. Each overload that takes
 * a String builds a JSONObject or JSONArray and hands it to the overload that takes the parsed
 * value, and those call shared helpers such as parseCoordinate, parseTranslations,
 * parseUniversesOrIds and parseFloorDetails for nested values. Required keys are read with get*
 * calls, which throw JSONException when a key is missing or has the wrong type. Optional keys use
 * opt* calls whose sentinel defaults (Double.MIN_VALUE, Double.MAX_VALUE, NaN, empty strings) are
 * then turned into nulls or fallback values. Every method is static and no fields exist, so calls
 * need no order; the only required order is inside parseGraph.
 */
package io.pellatro.mapwizesdk.api;

import android.annotation.SuppressLint;
import android.location.Location;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. The SimpleDateFormat lint warning is suppressed because parseVenue
 * builds its formatter without an explicit locale.
 */
@SuppressLint({"SimpleDateFormat", "WeakerAccess"})
public class PellatroJsonParser {

    // Reads only the "whitelabel" key of a JSON object; a missing key gives a Flag of false, and
    // malformed text throws JSONException.
    public static Flag parseWhitelabelSettings(String jsonString) throws JSONException {
        JSONObject response = new JSONObject(jsonString);
        boolean whitelabel = response.optBoolean("whitelabel", false);
        return new Flag(whitelabel);
    }

    // Expects a top-level JSON array whose elements are all place objects. Each one goes through
    // parsePlace in array order, so a single malformed entry throws and no partial list is
    // returned.
    public static List<Place> parsePlaces(String jsonString) throws JSONException {
        List<Place> places = new ArrayList<>();
        JSONArray placesArray = new JSONArray(jsonString);
        for(int i=0; i<placesArray.length(); i++) {
            places.add(parsePlace(placesArray.getJSONObject(i)));
        }
        return places;
    }

    // Serializes the object back to text so the GeoJSON Polygon.fromJson can read it; the "type"
    // key is not checked here, and parseGeometry does that before calling. A null object gives
    // null.
    public static Geometry parsePolygon(JSONObject polygonObject) {
        if (polygonObject == null)
            return null;
        return Polygon.fromJson(polygonObject.toString());
    }

    // Every element must be a JSON object, because getJSONObject throws otherwise; floors keep the
    // array's order.
    public static List<Layer2> parseFloors(JSONArray floorsArray) throws JSONException {
        List<Layer2> floors = new ArrayList<>();
        for(int i=0; i<floorsArray.length(); i++) {
            floors.add(parseFloor(floorsArray.getJSONObject(i)));
        }

        return floors;
    }

    // Same pattern as parsePlaces: the text must be a JSON array of venue objects, and any entry
    // parseVenue rejects aborts the whole list.
    public static List<Venue> parseVenues(String jsonString) throws JSONException {
        List<Venue> venues = new ArrayList<>();
        JSONArray venuesArray = new JSONArray(jsonString);
        for(int i=0; i<venuesArray.length(); i++) {
            venues.add(parseVenue(venuesArray.getJSONObject(i)));
        }
        return venues;
    }

    // A null array gives an empty list rather than null. optString turns non-string elements into
    // text, so 5 becomes "5" and a JSON null element becomes the text "null".
    public static List<String> parseStrings(JSONArray stringsArray) {
        List<String> strings = new ArrayList<>();
        if (stringsArray != null) {
            for (int i = 0; i < stringsArray.length(); i++) {
                strings.add(stringsArray.optString(i));
            }
        }
        return strings;
    }

    public static List<StyleSheet> parseStyleSheets(JSONArray stylesheetsArray) throws JSONException {
        List<StyleSheet> stylesheets = new ArrayList<>();
        for (int i=0; i<stylesheetsArray.length(); i++) {
            stylesheets.add(parseStyleSheet(stylesheetsArray.getJSONObject(i)));
        }
        return stylesheets;
    }

    // A null argument gives null, unlike parseIssueTypes, which gives an empty list. Entries that are
    // not objects become null elements.
    public static List<Translation> parseTranslations(JSONArray translationsArray) throws JSONException {
        if (translationsArray == null)
            return null;
        List<Translation> translations = new ArrayList<>();
        for (int i=0; i<translationsArray.length(); i++) {
            translations.add(parseTranslation(translationsArray.optJSONObject(i)));
        }
        return translations;
    }

    // Entries are either universe objects or bare universe ids
    public static List<Universe> parseUniversesOrIds(JSONArray universesArray) throws JSONException {
        if (universesArray == null)
            return null;
        List<Universe> universes = new ArrayList<>();
        for (int i=0; i<universesArray.length(); i++) {
            // A bare id entry becomes a Universe with an empty name, for example "u1" gives
            // Universe("u1", ""); object entries still need both _id and name, so parseUniverse
            // throws when either is missing.
            universes.add(universesArray.optJSONObject(i) != null ? parseUniverse(universesArray.optJSONObject(i)) : new Universe(universesArray.optString(i), ""));
        }
        return universes;
    }

    // The response must be an object with a "hits" array, and every hit must carry an
    // "objectClass" string. Hits of class place, venue or placeList are parsed by their own
    // method; any other class is dropped. The list is raw so the three result types can share it
    // without casts, and the return converts it unchecked to List<PlaceListProvider>.
    public static List<PlaceListProvider> parseSearchResults(String jsonString) throws JSONException {
        List providers = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray hitsArray = jsonObject.getJSONArray("hits");

        for(int i =0; i<hitsArray.length(); i++) {
            JSONObject providerObject = hitsArray.getJSONObject(i);
            String type = providerObject.getString("objectClass");
            Object provider = null;
            if ("place".equals(type)) {
                provider = parsePlace(providerObject);
            } else if ("venue".equals(type)) {
                provider = parseVenue(providerObject);
            } else if ("placeList".equals(type)) {
                provider = parsePlaceList(providerObject);
            }
            // The three parse methods either return a new object or throw, so provider is null
            // only when objectClass matched none of the known classes.
            if (provider != null) {
                providers.add(provider);
            }

        }
        return providers;
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static Venue parseVenue(String venueString) throws JSONException {
        return parseVenue(new JSONObject(venueString));
    }

    // _id, name, alias, defaultLanguage and supportedLanguages are required and throw when
    // missing; "owner" and every other key is optional and falls back to an empty string, null,
    // false or a sentinel.
    public static Venue parseVenue(JSONObject venueObject) throws JSONException {
        String id = venueObject.getString("_id");
        String name = venueObject.getString("name");
        String username = venueObject.optString("owner");
        String alias = venueObject.getString("alias");
        String defaultLanguage = venueObject.getString("defaultLanguage");
        JSONArray languagesArray = venueObject.getJSONArray("supportedLanguages");
        List<String> supportedLanguages  = new ArrayList<>();
        for(int i=0; i<languagesArray.length(); i++) {
            supportedLanguages.add(languagesArray.getString(i));
        }

        // The default image address is used when neither "icon" nor "iconUrl" exists. When both
        // exist, "icon" wins because it is checked first.
        String icon = "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png";
        if (venueObject.has("icon")) {
            icon = venueObject.optString("icon", "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png");
            // optString returns the text "null" for a JSON null, so both that text and an empty
            // string fall back to the default image. The "iconUrl" branch takes its value as is,
            // even when empty.
            if ("null".equals(icon) || "".equals(icon)) {
                icon = "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png";
            }
        } else if (venueObject.has("iconUrl")){
            icon = venueObject.optString("iconUrl");
        }

        // The cached icon comes from the "30" entry of the "cache" object, and a top-level
        // "iconBase64" key replaces it because it is read second; with neither, iconBase64 stays
        // null.
        String iconBase64 = null;
        if(venueObject.has("cache")) {
            JSONObject cache = venueObject.optJSONObject("cache");
            if (cache != null && cache.has("30")) {
                iconBase64 = cache.optString("30");
            }
        }
        if(venueObject.has("iconBase64")) {
            iconBase64 = venueObject.optString("iconBase64");
        }

        // "marker" takes priority over "markerCoordinate". A key whose value is not an object
        // makes optJSONObject return null, and parseCoordinate then returns null.
        LatLngFloor markerCoordinate = null;
        if(venueObject.has("marker")) {
            markerCoordinate = parseCoordinate(venueObject.optJSONObject("marker"));
        }
        else if(venueObject.has("markerCoordinate")) {
            markerCoordinate = parseCoordinate(venueObject.optJSONObject("markerCoordinate"));
        }
        LatLngFloor defaultCenter = parseCoordinate(venueObject.optJSONObject("defaultCenter"));
        // isNull is true both for a missing key and for JSON null, so defaultZoom stays null in
        // both cases; any other value must be numeric, or getDouble throws.
        Double defaultZoom = null;
        if (venueObject.isNull("defaultZoom") == false)
            defaultZoom = venueObject.getDouble("defaultZoom");
        // The geometry is kept as JSON text rather than parsed, and "{}" stands in when the key is
        // absent.
        String geometry = "{}";
        if(venueObject.has("geometry"))
            geometry  = venueObject.optJSONObject("geometry").toString();
        List<Universe> universes = parseUniversesOrIds(venueObject.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(venueObject.optJSONArray("translations"));
        // optBoolean yields false when the key is missing, so these flags are never null despite
        // their boxed type.
        Boolean areQrcodesDeployed = venueObject.optBoolean("areQrcodesDeployed");
        Boolean areIbeaconsDeployed = venueObject.optBoolean("areIbeaconsDeployed");
        // The pattern has no time zone field, so the text is read in the device's default zone.
        // parse matches a leading prefix, so trailing characters after the seconds, such as
        // fractional seconds or a zone marker, are ignored.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date updatedDate = null;


        // A missing "updated" key reaches parse as an empty string, which throws ParseException,
        // so updatedDate falls back to the current time and is never null.
        try {
            updatedDate = formatter.parse(venueObject.optString("updated"));
        } catch (ParseException e) {
            updatedDate = new Date();
        }
        JSONObject data = venueObject.optJSONObject("data");
        JSONObject indoorLocationProviders = venueObject.optJSONObject("indoorLocationProviders");
        // Double.MIN_VALUE, the smallest positive double, marks floor, bearing and pitch as absent
        // or non-numeric; Venue receives the marker value unchanged.
        Double defaultFloor = venueObject.optDouble("defaultFloor", Double.MIN_VALUE);
        Double defaultBearing = venueObject.optDouble("defaultBearing", Double.MIN_VALUE);
        // Negative bearings are shifted into the 0 to 360 range, so -90 becomes 270. The absent
        // marker is positive, so it passes through untouched.
        if (defaultBearing < 0)
            defaultBearing = 360 + defaultBearing;
        Double defaultPitch = venueObject.optDouble("defaultPitch", Double.MIN_VALUE);
        // externalIds stays null when the key is missing or JSON null; any other value must be an
        // array, or getJSONArray throws.
        List<String> externalIds = null;
        if (venueObject.has("externalIds") && !venueObject.isNull("externalIds")) {
            externalIds = parseStrings(venueObject.getJSONArray("externalIds"));
        }
        // The argument order must match the Venue constructor exactly, since many neighbouring
        // parameters share a type and a swap would still compile.
        return new Venue(id, name, username, alias, defaultLanguage, supportedLanguages, icon, iconBase64, markerCoordinate, defaultCenter, defaultZoom, geometry, universes, translations, areQrcodesDeployed, areIbeaconsDeployed, updatedDate, data, indoorLocationProviders, defaultFloor, defaultBearing, defaultPitch, externalIds);
    }

    // Like parseUniverses, but it starts from text and throws on any entry that is not an object
    // with both _id and name.
    public static List<Universe> parseUniverseList(String jsonString) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray universesArray = new JSONArray(jsonString);
        for(int i =0; i<universesArray.length(); i++) {
            universes.add(parseUniverse(universesArray.getJSONObject(i)));
        }
        return universes;
    }

    // Serializes the object back to text for the GeoJSON Point.fromJson; a null object gives null.
    public static Geometry parsePoint(JSONObject convertObject) {
        if (convertObject == null)
            return null;
        return Point.fromJson(convertObject.toString());
    }

    // Every element must be a JSON object; parseOrganization itself never throws, so only
    // non-object elements make this fail.
    public static List<Organization> parseOrganizations(JSONArray jsonArray) throws JSONException {
        List<Organization> organizations = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            organizations.add(parseOrganization(jsonArray.getJSONObject(i)));
        }

        return organizations;
    }

    // Keys are zoom levels written as decimal integers, for example {"16": "a.zip"} gives 16
    // mapped to "a.zip". A key that is not an integer makes Integer.parseInt throw
    // NumberFormatException, not JSONException. A null object gives an empty map, and getString
    // turns non-string values into text.
    public static Map<Integer, String> parseZoomUrls(JSONObject zoomUrlObject) throws JSONException {
        Map<Integer, String> zoomUrls = new HashMap<>();
        if (zoomUrlObject == null) {
            return zoomUrls;
        }
        Iterator<String> iter = zoomUrlObject.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            zoomUrls.put(Integer.parseInt(key), zoomUrlObject.getString(key));
        }
        return zoomUrls;
    }

    // Unlike parseUniversesOrIds, every entry must be an object with _id and name.
    public static List<Universe> parseUniverses(JSONArray universesArray) throws JSONException {
        if (universesArray == null)
            return null;
        List<Universe> universes = new ArrayList<>();
        for (int i=0; i<universesArray.length(); i++) {
            universes.add(parseUniverse(universesArray.getJSONObject(i)));
        }
        return universes;
    }

    // A null array gives an empty list, not null; each element must be a JSON object.
    public static List<IssueType> parseIssueTypes(JSONArray jsonArray) throws JSONException {
        List<IssueType> groups = new ArrayList<>();

        if (jsonArray == null)
            return groups;

        for (int i=0; i<jsonArray.length(); i++) {
            groups.add(parseIssueType(jsonArray.getJSONObject(i)));
        }

        return groups;
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static VenueSummary parseVenueSummary(String venueString) throws JSONException {
        return parseVenueSummary(new JSONObject(venueString));
    }

    // Reads the same keys with the same rules as parseVenue, except that "defaultLanguage" is
    // optional and becomes an empty string when missing. It does not read "owner", "updated",
    // "areQrcodesDeployed" or "areIbeaconsDeployed".
    public static VenueSummary parseVenueSummary(JSONObject venueObject) throws JSONException {
        String id = venueObject.getString("_id");
        String name = venueObject.getString("name");
        String alias = venueObject.getString("alias");
        String defaultLanguage = venueObject.optString("defaultLanguage");
        JSONArray languagesArray = venueObject.getJSONArray("supportedLanguages");
        List<String> supportedLanguages  = new ArrayList<>();
        for(int i=0; i<languagesArray.length(); i++) {
            supportedLanguages.add(languagesArray.getString(i));
        }

        // The icon, cached icon, marker, zoom and geometry steps below repeat parseVenue's rules
        // key for key, so a change to one of these methods should be made in the other as well.
        String icon = "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png";

        if (venueObject.has("icon")) {
            icon = venueObject.optString("icon", "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png");
            if ("null".equals(icon) || "".equals(icon)) {
                icon = "https://mapwizecdn2.azureedge.net/sdk/pellatro.js/images/venue-50.png";
            }
        } else if (venueObject.has("iconUrl")){
            icon = venueObject.optString("iconUrl");
        }

        String iconBase64 = null;
        if(venueObject.has("cache")) {
            JSONObject cache = venueObject.optJSONObject("cache");
            if (cache != null && cache.has("30")) {
                iconBase64 = cache.optString("30");
            }
        }
        if(venueObject.has("iconBase64")) {
            iconBase64 = venueObject.optString("iconBase64");
        }

        LatLngFloor markerCoordinate = null;
        if(venueObject.has("marker")) {
            markerCoordinate = parseCoordinate(venueObject.optJSONObject("marker"));
        }
        else if(venueObject.has("markerCoordinate")) {
            markerCoordinate = parseCoordinate(venueObject.optJSONObject("markerCoordinate"));
        }
        LatLngFloor defaultCenter = parseCoordinate(venueObject.optJSONObject("defaultCenter"));
        Double defaultZoom = null;
        if (venueObject.isNull("defaultZoom") == false)
            defaultZoom = venueObject.getDouble("defaultZoom");
        String geometry = "{}";
        if(venueObject.has("geometry"))
            geometry  = venueObject.optJSONObject("geometry").toString();
        List<Universe> universes = parseUniversesOrIds(venueObject.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(venueObject.optJSONArray("translations"));
        JSONObject data = venueObject.optJSONObject("data");
        JSONObject indoorLocationProviders = venueObject.optJSONObject("indoorLocationProviders");
        Double defaultFloor = venueObject.optDouble("defaultFloor", Double.MIN_VALUE);
        Double defaultBearing = venueObject.optDouble("defaultBearing", Double.MIN_VALUE);
        // Same normalization as in parseVenue: -45 becomes 315, and the positive absent marker is
        // left as it is.
        if (defaultBearing < 0)
            defaultBearing = 360 + defaultBearing;

        Double defaultPitch = venueObject.optDouble("defaultPitch", Double.MIN_VALUE);
        List<String> externalIds = null;
        if (venueObject.has("externalIds") && !venueObject.isNull("externalIds")) {
            externalIds = parseStrings(venueObject.getJSONArray("externalIds"));
        }
        return new VenueSummary(id, name, alias, defaultLanguage, supportedLanguages, icon, iconBase64, markerCoordinate, defaultCenter, defaultZoom, geometry, universes, translations, data, indoorLocationProviders, defaultFloor, defaultBearing, defaultPitch, externalIds);
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static Place parsePlace(String placeString) throws JSONException {
        return parsePlace(new JSONObject(placeString));
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static PlaceDetails2 parsePlaceDetails(String placeDetailsString) throws JSONException  {
        return parsePlaceDetails(new JSONObject(placeDetailsString));
    }

    // Copies only the top level: nested objects and arrays stay as org.json values, and JSON null
    // values are stored as JSONObject.NULL. names() returns null for an empty object, which then
    // gives an empty map, while a null argument gives null.
    public static Map<String, Object> parseMap(JSONObject mapObject) throws JSONException {
        if (mapObject == null)
            return null;
        Map<String, Object> map = new HashMap<>();
        JSONArray keys = mapObject.names();
        if (keys != null) {
            for (int i=0; i<keys.length(); i++) {
                map.put(keys.getString(i), mapObject.get(keys.getString(i)));
            }
        }
        return map;
    }

    // Only _id is required. Text fields become an empty string when they are missing or JSON null,
    // because each is guarded by has and isNull before optString, which would otherwise return the
    // text "null".
    public static PlaceDetails2 parsePlaceDetails(JSONObject placeObject) throws JSONException  {
        String id = placeObject.getString("_id");
        String name = "";
        if (placeObject.has("name") && !placeObject.isNull("name")) {
            name = placeObject.optString("name");
        }
        // The "floor" key is an object here, parsed as floor details, and it is null when absent
        // or not an object; parsePlace instead reads "floor" as a number.
        FloorDetails floor = parseFloorDetails(placeObject.optJSONObject("floor"));
        JSONObject defaultJson = new JSONObject("{}");
        String geometry = defaultJson.toString();
        if (placeObject.has("geometry")) {
            geometry  = placeObject.optJSONObject("geometry").toString();
        }
        LatLngFloor marker = null;
        // parseCoordinate leaves the floor unset, so the marker is rebuilt from the parsed
        // coordinate together with the number taken from the floor details.
        if(placeObject.has("marker")) {
            LatLngFloor markerCoordinate = parseCoordinate(placeObject.optJSONObject("marker"));
            marker = new LatLngFloor(markerCoordinate, floor.getNumber());
        }
        // The key read here is "placetype" in lower case, while parsePlace reads "placeType"; each
        // of these maps is null when its key is absent or not an object.
        Map<String, Object> placeType = parseMap(placeObject.optJSONObject("placetype"));
        Map<String, Object> venue = parseMap(placeObject.optJSONObject("venue"));
        Style style = parseStyle(placeObject.optJSONObject("style"));
        Map<String, Object> data = parseMap(placeObject.optJSONObject("data"));
        List<Translation> translations = parseTranslations(placeObject.optJSONArray("translations"));
        List<Universe> universes = parseUniversesOrIds(placeObject.optJSONArray("universes"));
        // Each photo entry is read with getString, which turns numbers into text; a missing array
        // gives an empty list.
        JSONArray photosArray  = placeObject.optJSONArray("photos");
        List<String> photos = new ArrayList<>();
        if (photosArray != null) {
            for (int i=0; i<photosArray.length(); i++) {
                photos.add(photosArray.getString(i));
            }
        }
        // Each opening-hours entry is copied into a map one level deep, as parseMap does, and a
        // non-object entry makes getJSONObject throw. An empty object gives an empty map because
        // names() returns null.
        JSONArray openingHoursArray  = placeObject.optJSONArray("openingHours");
        List<Map<String, Object>> openingHours = new ArrayList<>();
        if (openingHoursArray!= null) {
            for (int i=0; i<openingHoursArray.length(); i++) {
                Map<String, Object> o = new HashMap<>();
                JSONObject object = openingHoursArray.getJSONObject(i);
                JSONArray keys = object.names();
                if (keys != null) {
                    for (int j=0; j<keys.length(); j++) {
                        o.put(keys.getString(j), object.get(keys.getString(j)));
                    }
                }
                openingHours.add(o);
            }
        }
        String phone = "";
        if (placeObject.has("phone") && !placeObject.isNull("phone")) {
            phone = placeObject.optString("phone");
        }

        String website = "";
        if (placeObject.has("website") && !placeObject.isNull("website")) {
            website = placeObject.optString("website");
        }
        // optInt turns a numeric string such as "12" into 12 and gives 0 for text that is not a
        // number.
        Integer capacity = null;
        if (placeObject.has("capacity") && !placeObject.isNull("capacity")) {
            capacity = placeObject.optInt("capacity");
        }
        String calendarEmail = "";
        if (placeObject.has("calendarEmail") && !placeObject.isNull("calendarEmail")) {
            calendarEmail = placeObject.optString("calendarEmail");
        }
        String timezone = "";
        if (placeObject.has("timezone") && !placeObject.isNull("timezone")) {
            timezone = placeObject.optString("timezone");
        }
        String shareLink = "";
        if (placeObject.has("shareLink") && !placeObject.isNull("shareLink")) {
            shareLink = placeObject.optString("shareLink");
        }
        // calendarEvents stays null when the array is absent, whereas photos and openingHours
        // default to empty lists.
        List<Map<String, Object>> calendarEvents = null;
        JSONArray calendarEventsArray  = placeObject.optJSONArray("calendarEvents");
        if (calendarEventsArray != null) {
            calendarEvents = new ArrayList<>();
            for (int i=0; i<calendarEventsArray.length(); i++) {
                Map<String, Object> o = new HashMap<>();
                JSONObject object = calendarEventsArray.getJSONObject(i);
                JSONArray keys = object.names();
                if (keys != null) {
                    for (int j=0; j<keys.length(); j++) {
                        o.put(keys.getString(j), object.get(keys.getString(j)));
                    }
                }
                calendarEvents.add(o);
            }
        }
        // Stays null when absent or JSON null. A present non-array value reaches parseIssueTypes as
        // null, which gives an empty list.
        List<IssueType> issueTypes = null;
        if(placeObject.has("issueTypes") && !placeObject.isNull("issueTypes")) {
            issueTypes = parseIssueTypes(placeObject.optJSONArray("issueTypes"));
        }
        List<String> externalIds = null;
        if (placeObject.has("externalIds") && !placeObject.isNull("externalIds")) {
            externalIds = parseStrings(placeObject.getJSONArray("externalIds"));
        }
        return new PlaceDetails2(id, name, floor, geometry, marker, placeType, venue, style, data, translations, universes, calendarEmail, photos, openingHours, phone, website, capacity, timezone, shareLink, calendarEvents, issueTypes, externalIds);

    }

    public static Place parsePlace(JSONObject placeObject) throws JSONException {

        // _id, venueId, name and alias are required. If a "cache" object exists it must hold a
        // "30" entry, or getString throws; with no cache, cacheBase64 is null.
        String id = placeObject.getString("_id");
        String venueId = placeObject.getString("venueId");
        String name = placeObject.getString("name");
        String alias = placeObject.getString("alias");
        JSONObject cache = placeObject.optJSONObject("cache");
        String cacheBase64 = cache != null ? cache.getString("30") : null;
        // These are the values used when neither the place type nor the place sets a style: no
        // marker URL, red fill and stroke, a hidden marker, and zero stroke width and opacities.
        String markerUrl = "";
        String fillColor = "#FF0000";
        String strokeColor = "#FF0000";
        Boolean markerDisplay = false;
        Integer strokeWidth = 0;
        Double fillOpacity = 0.0;
        Double strokeOpacity = 0.0;
        // The place type style is applied first, then overridden by the place's own style
        JSONObject placeType = placeObject.optJSONObject("placeType");
        if (placeType != null) {
            JSONObject style = placeType.optJSONObject("style");
            if (style != null) {
                // isNull is also true for a missing key, so an absent, null or empty string leaves
                // the earlier value in place. Colors are lowercased, so "#FF00AA" becomes
                // "#ff00aa", while the red defaults keep their upper case when nothing overrides
                // them.
                if (!style.isNull("markerUrl") && !style.getString("markerUrl").equals("")) {
                    markerUrl = style.getString("markerUrl");
                }
                if (!style.isNull("fillColor") && !style.getString("fillColor").equals("")) {
                    fillColor = style.getString("fillColor").toLowerCase();
                }
                if (!style.isNull("strokeColor") && !style.getString("strokeColor").equals("")) {
                    strokeColor = style.getString("strokeColor").toLowerCase();
                }
                // Non-string style fields override the earlier value whenever they are present and
                // not null; a value of the wrong type makes getBoolean, getInt or getDouble throw.
                if (!style.isNull("markerDisplay")) {
                    markerDisplay = style.getBoolean("markerDisplay");
                }
                if (!style.isNull("strokeWidth")) {
                    strokeWidth = style.getInt("strokeWidth");
                }
                if (!style.isNull("fillOpacity")) {
                    fillOpacity = style.getDouble("fillOpacity");
                }
                if (!style.isNull("strokeOpacity")) {
                    strokeOpacity = style.getDouble("strokeOpacity");
                }
            }
        }
        JSONObject style = placeObject.optJSONObject("style");
        if (style != null) {
            if (!style.isNull("markerUrl") && !style.getString("markerUrl").equals("")) {
                markerUrl = style.getString("markerUrl");
            }
            if (!style.isNull("fillColor") && !style.getString("fillColor").equals("")) {
                fillColor = style.getString("fillColor").toLowerCase();
            }
            if (!style.isNull("strokeColor") && !style.getString("strokeColor").equals("")) {
                strokeColor = style.getString("strokeColor").toLowerCase();
            }
            if (!style.isNull("markerDisplay")) {
                markerDisplay = style.getBoolean("markerDisplay");
            }
            if (!style.isNull("strokeWidth")) {
                strokeWidth = style.getInt("strokeWidth");
            }
            if (!style.isNull("fillOpacity")) {
                fillOpacity = style.getDouble("fillOpacity");
            }
            if (!style.isNull("strokeOpacity")) {
                strokeOpacity = style.getDouble("strokeOpacity");
            }
        }

        List<Universe> universes = parseUniversesOrIds (placeObject.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(placeObject.optJSONArray("translations"));
        // optBoolean returns false for a missing key, so these three flags are never null.
        Boolean isSearchable = placeObject.optBoolean("isSearchable");
        Boolean isVisible = placeObject.optBoolean("isVisible");
        Boolean isClickable = placeObject.optBoolean("isClickable");
        JSONArray tagsArray  = placeObject.optJSONArray("tags");
        List<String> tags = new ArrayList<>();
        if (tagsArray != null) {
            for (int i=0; i<tagsArray.length(); i++) {
                tags.add(tagsArray.getString(i));
            }
        }
        // optInt gives 0 when "order" is missing or not numeric.
        Integer order = placeObject.optInt("order");
        // Double.MAX_VALUE marks a missing or non-numeric floor, which is then turned into null;
        // here "floor" is a plain number, not the object that parsePlaceDetails reads.
        Double floor = placeObject.optDouble("floor", Double.MAX_VALUE);
        if (floor == Double.MAX_VALUE){
            floor = null;
        }
        // Both coordinates are null when their keys are absent, and neither carries a floor,
        // because parseCoordinate leaves it unset.
        LatLngFloor marker = parseCoordinate(placeObject.optJSONObject("marker"));
        LatLngFloor entrance = parseCoordinate(placeObject.optJSONObject("entrance"));
        JSONObject defaultJson = new JSONObject("{}");
        String geometry = defaultJson.toString();
        if (placeObject.has("geometry"))
            geometry  = placeObject.optJSONObject("geometry").toString();
        String placeTypeId = placeObject.optString("placeTypeId");
        JSONObject data = placeObject.optJSONObject("data");
        // Missing zoom limits default to 18 and 100.
        double minZoom = placeObject.optDouble("minZoom", 18.0);
        double maxZoom = placeObject.optDouble("maxZoom", 100.0);

        JSONArray photosArray  = placeObject.optJSONArray("photos");
        List<String> photos = new ArrayList<>();
        if (photosArray != null) {
            for (int i=0; i<photosArray.length(); i++) {
                photos.add(photosArray.getString(i));
            }
        }
        JSONArray openingHoursArray  = placeObject.optJSONArray("openingHours");
        List<Map<String, Object>> openingHours = new ArrayList<>();
        if (openingHoursArray != null) {
            for (int i=0; i<openingHoursArray.length(); i++) {
                Map<String, Object> o = new HashMap<>();
                JSONObject object = openingHoursArray.getJSONObject(i);
                JSONArray keys = object.names();
                if (keys != null) {
                    for (int j=0; j<keys.length(); j++) {
                        o.put(keys.getString(j), object.get(keys.getString(j)));
                    }
                }
                openingHours.add(o);
            }
        }
        // optString gives an empty string for a missing key but the text "null" for JSON null, so
        // only the second case needs mapping back to an empty string.
        String phone = placeObject.optString("phone");
        if (phone.equals("null")) {
            phone = "";
        }
        String website = placeObject.optString("website");
        if (website.equals("null")) {
            website = "";
        }
        Integer capacity = null;
        // getString turns a number into text and a JSON null into "null", so only a non-null value
        // reaches optInt; for example 12 becomes "12" and then 12.
        if (placeObject.has("capacity") && !placeObject.getString("capacity").equals("null")) {
            capacity = placeObject.optInt("capacity");
        }
        // floorDetails is null when the key is missing or JSON null; any other value must be an
        // object, or getJSONObject throws.
        FloorDetails floorDetails = null;
        if(placeObject.has("floorDetails") && !placeObject.isNull("floorDetails")) {
            floorDetails = parseFloorDetails(placeObject.getJSONObject("floorDetails"));
        }
        List<String> externalIds = null;
        if (placeObject.has("externalIds") && !placeObject.isNull("externalIds")) {
            externalIds = parseStrings(placeObject.getJSONArray("externalIds"));
        }

        return new Place(id, venueId, name, alias, markerUrl, cacheBase64, fillColor, strokeColor, fillOpacity, strokeOpacity, strokeWidth, order, floor, isSearchable, isVisible, isClickable, marker, entrance, geometry, universes, translations, placeTypeId, markerDisplay, data, minZoom, maxZoom, photos, openingHours, phone, website, capacity, floorDetails, externalIds);
    }

    // A null object gives null. number is null when the key is absent and NaN when the key is
    // present but not numeric; name falls back to an empty string; a present "translations" value
    // must be an array.
    private static FloorDetails parseFloorDetails(JSONObject floorDetailsJson) throws JSONException {
        if (floorDetailsJson == null)
            return null;
        Double number = null;
        if (floorDetailsJson.has("number")) {
            number = floorDetailsJson.optDouble("number");
        }
        String name = floorDetailsJson.optString("name");
        List<Title> translations = null;
        if (floorDetailsJson.has("translations")) {
            translations = parseTitles(floorDetailsJson.getJSONArray("translations"));
        }
        return new FloorDetails(number, name, translations);
    }

    // A null array gives null. Entries that are not objects become null elements, because
    // parseTitle returns null for them.
    public static List<Title> parseTitles(JSONArray translations) {
        if (translations == null)
            return null;
        List<Title> translationsList = new ArrayList<>();
        for (int i=0; i<translations.length(); i++) {
            translationsList.add(parseTitle(translations.optJSONObject(i)));
        }
        return translationsList;
    }
    // Missing language, title or shortTitle values become empty strings.
    private static Title parseTitle(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        String language = jsonObject.optString("language");
        String title = jsonObject.optString("title");
        String shortTitle = jsonObject.optString("shortTitle");
        return new Title(language, title, shortTitle);
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static PlaceList parsePlaceList(String placeListString) throws JSONException {
        return parsePlaceList(new JSONObject(placeListString));
    }

    // _id, name, alias, venueId, the translations array, the placeIds array and isSearchable are
    // all required. icon is null when neither "icon" nor "iconUrl" exists, "icon" wins when both
    // exist, and a JSON null value gives the text "null".
    public static PlaceList parsePlaceList(JSONObject placeListObject) throws JSONException {
        String id = placeListObject.getString("_id");
        String name = placeListObject.getString("name");
        String alias = placeListObject.getString("alias");
        String venueId = placeListObject.getString("venueId");
        List<Translation> translations = parseTranslations(placeListObject.getJSONArray("translations"));
        List<Universe> universes = parseUniversesOrIds(placeListObject.optJSONArray("universes"));
        List<String> placeIds = new ArrayList<>();
        JSONArray placeIdsarray  = placeListObject.getJSONArray("placeIds");
        for(int i=0; i<placeIdsarray.length(); i++) {
            placeIds.add(placeIdsarray.getString(i));
        }
        String icon = null;
        if (placeListObject.has("icon")) {
            icon = placeListObject.optString("icon");
        } else if (placeListObject.has("iconUrl")){
            icon = placeListObject.optString("iconUrl");
        }

        boolean isSearchable = placeListObject.getBoolean("isSearchable");
        JSONObject data = placeListObject.optJSONObject("data");
        return new PlaceList(id, name, alias, translations, universes, placeIds, icon, isSearchable, venueId, data);
    }

    // A null object gives null. "subTitle" takes priority over "subtitle", and the subtitle stays
    // an empty string when neither exists; the other fields default to empty strings.
    public static Translation parseTranslation(JSONObject translationObject) throws JSONException {
        if (translationObject == null)
            return null;
        String id = translationObject.optString("_id");
        String title = translationObject.optString("title");
        String subtitle = "";
        if (translationObject.has("subTitle")) {
            subtitle = translationObject.optString("subTitle");
        } else if (translationObject.has("subtitle")) {
            subtitle = translationObject.optString("subtitle");
        }
        String details = translationObject.optString("details");
        String language = translationObject.optString("language");
        return new Translation(id, title, subtitle, details, language);
    }

    // A missing latitude or longitude becomes NaN, and the floor is always left null; for example
    // {"latitude": 48.1, "longitude": 2.3} gives (48.1, 2.3, null). A null object gives null.
    public static LatLngFloor parseCoordinate(JSONObject coordinateObject) {
        if (coordinateObject == null)
            return null;
        double latitude = coordinateObject.optDouble("latitude");
        double longitude = coordinateObject.optDouble("longitude");
        return new LatLngFloor(latitude, longitude, null);
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static Geometry parseGeometry(String geometryString) throws JSONException {
        return parseGeometry(new JSONObject(geometryString));
    }

    // Only "Polygon" and "Point" types produce a geometry, and any other type returns null. A
    // missing "type" key makes getString throw, while a null object returns null.
    public static Geometry parseGeometry(JSONObject geometryObject) throws JSONException {
        if (geometryObject == null)
            return null;
        Geometry geometry = null;

        if (geometryObject.getString("type").equals("Polygon")) {
            geometry = parsePolygon(geometryObject);
        }
        if (geometryObject.getString("type").equals("Point")) {
            geometry = parsePoint(geometryObject);
        }
        return geometry;
    }

    public static Layer2 parseFloor(String floorString) throws JSONException {
        return parseFloor(new JSONObject(floorString));
    }

    // _id, name, type and venueId are required. The floor number comes from the "floor" key, and a
    // missing or non-numeric value is marked with Double.MAX_VALUE and turned into null.
    public static Layer2 parseFloor(JSONObject floorObject) throws JSONException {

        String id = floorObject.getString("_id");
        String name = floorObject.getString("name");
        Double number = floorObject.optDouble("floor", Double.MAX_VALUE);
        if (number.equals(Double.MAX_VALUE)) {
            number = null;
        }
        String type = floorObject.getString("type");
        // Missing tile URLs, the feature collection and the style sheet id become empty strings.
        String tilesUrlTemplate = floorObject.optString("tilesUrlTemplate");
        String tilesZipUrl = floorObject.optString("tilesZipUrl");
        Map<Integer, String> tilesByZoomZipUrls = parseZoomUrls(floorObject.optJSONObject("tilesByZoomZipUrls"));
        String venueId = floorObject.getString("venueId");
        // optInt gives 0 for a missing tilesMaxZoom, and the same holds for order below.
        Integer tilesMaxZoom = floorObject.optInt("tilesMaxZoom");
        String featureCollection = floorObject.optString("featureCollection");
        String styleSheetId = floorObject.optString("styleSheet");
        List<Universe> universes = parseUniversesOrIds(floorObject.optJSONArray("universes"));
        Integer order = floorObject.optInt("order");
        String geometry = "{}";
        if (floorObject.has("geometry")) {
            // A present geometry must be an object; it is read as a GeoJSON Polygon and written
            // back to text, so the stored string is the library's serialization rather than the
            // raw input.
            geometry = Polygon.fromJson(floorObject.getJSONObject("geometry").toString()).toJson();
        }
        // Explicit bounds are built only when all four limits are numeric; if any one is missing,
        // Double.MAX_VALUE marks it and the "bounds" object further down is tried instead. With
        // neither source, bounds stays null.
        Double latitudeMin = floorObject.optDouble("latitudeMin", Double.MAX_VALUE);
        Double latitudeMax = floorObject.optDouble("latitudeMax", Double.MAX_VALUE);
        Double longitudeMin = floorObject.optDouble("longitudeMin", Double.MAX_VALUE);
        Double longitudeMax = floorObject.optDouble("longitudeMax", Double.MAX_VALUE);
        LatLngBounds bounds = null;
        if (latitudeMin.equals(Double.MAX_VALUE) == false &&
            latitudeMax.equals(Double.MAX_VALUE) == false &&
            longitudeMin.equals(Double.MAX_VALUE) == false &&
            longitudeMax.equals(Double.MAX_VALUE) == false) {
            LatLng southwest = new LatLng(latitudeMin, longitudeMin);
            LatLng northeast = new LatLng(latitudeMax, longitudeMax);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(southwest);
            builder.include(northeast);
            bounds = builder.build();
        }
        // The "bounds" object is read only when the four explicit limits did not yield bounds, so
        // those limits take priority.
        JSONObject boundsObject = floorObject.optJSONObject("bounds");
        if (bounds == null && boundsObject != null) {
            bounds = parseBounds(boundsObject);
        }
        // A missing minZoom defaults to 15, and a missing maxZoom stays null. For example, minZoom
        // 16.7 becomes the float 16.7 here and the int 16 in the constructor call, because the
        // cast truncates.
        double optMinZoom = floorObject.optDouble("minZoom", Double.MIN_VALUE);
        double optMaxZoom = floorObject.optDouble("maxZoom", Double.MIN_VALUE);
        float minZoom;
        if (optMinZoom != Double.MIN_VALUE) {
            minZoom = (float)optMinZoom;
        } else {
            minZoom = 15f;
        }
        Float maxZoom = null;
        if (optMaxZoom != Double.MIN_VALUE) {
            maxZoom = (float)optMaxZoom;
        }

        return new Layer2(id, name, number, type, tilesUrlTemplate, tilesZipUrl, tilesByZoomZipUrls, venueId, (int)minZoom, tilesMaxZoom, universes, featureCollection, styleSheetId, order, geometry, bounds, minZoom, maxZoom);
    }

    // _id, name and the "style" object are required; each key of that object becomes one
    // StyleClass.
    public static StyleSheet parseStyleSheet(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("_id");
        String name = jsonObject.getString("name");
        JSONObject style = jsonObject.getJSONObject("style");
        List<StyleClass> styleClasses = parseStyleEntries(id, style);
        return new StyleSheet(id, name, styleClasses);
    }

    // Classes follow the order that keys() yields, and every value must be an object, or
    // getJSONObject throws.
    public static List<StyleClass> parseStyleEntries(String styleSheetId, JSONObject entries) throws JSONException {
        List<StyleClass> styleClasses = new ArrayList<>();
        Iterator<String> iter = entries.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            JSONObject value = entries.getJSONObject(key);
            styleClasses.add(parseStyleEntry(styleSheetId, key, value));
        }
        return styleClasses;
    }

    // The class id joins the sheet id and the class name with nothing between, so "s1" and "room"
    // give "s1room". Opacities and stroke width default to 1.0 and are narrowed to float, and
    // missing colors become empty strings.
    public static StyleClass parseStyleEntry(String styleSheetId, String name, JSONObject entry) {
        String id = styleSheetId + name;
        String fillColor = entry.optString("fillColor");
        String strokeColor = entry.optString("strokeColor");
        Double fillOpacity = entry.optDouble("fillOpacity", 1.0);
        Double strokeOpacity = entry.optDouble("strokeOpacity", 1.0);
        Double strokeWidth = entry.optDouble("strokeWidth", 1.0);
        return new StyleClass(id, name, fillOpacity.floatValue(),fillColor,strokeOpacity.floatValue(), strokeWidth.floatValue(), strokeColor);
    }

    // Both _id and name are required, so getString throws when either is missing.
    public static Universe parseUniverse(JSONObject universeObject) throws JSONException {
        String id = universeObject.getString("_id");
        String name = universeObject.getString("name");
        return new Universe(id, name);
    }
    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static Universe parseUniverse(String universeString) throws JSONException {
        return parseUniverse(new JSONObject(universeString));
    }

    public static Direction parseDirection(String directionString) throws JSONException {
        return parseDirection(new JSONObject(directionString));
    }

    // from, to, distance and traveltime are required. Steps come from "route", or from "routes"
    // when "route" is not an array; waypoints, subdirections, bounds and mode are optional.
    // Subdirections go through this same method, so nested directions follow the same rules at
    // every depth.
    public static Direction parseDirection(JSONObject directionObject) throws JSONException {
        DirectionPointWrapper from = parseWaypoint(directionObject.getJSONObject("from"));
        DirectionPointWrapper to = parseWaypoint(directionObject.getJSONObject("to"));
        Double distance = directionObject.getDouble("distance");
        Double time = directionObject.getDouble("traveltime");
        List<Route> route = new ArrayList<>();
        JSONArray routesArray = directionObject.optJSONArray("route");
        if (routesArray == null)
            routesArray = directionObject.optJSONArray("routes");
        for (int i=0; i<routesArray.length(); i++) {
            route.add(parseRouteStep(routesArray.getJSONObject(i)));
        }
        List<DirectionPointWrapper> waypoints = new ArrayList<>();
        LatLngBounds bounds = null;
        // Array bounds go through parseBoundsArray, which pads them, while object bounds go
        // through parseBounds, which does not.
        JSONArray boundsArray = directionObject.optJSONArray("bounds");
        if (boundsArray != null) {
            bounds = parseBoundsArray(boundsArray);
        } else {
            JSONObject boundsObject = directionObject.optJSONObject("bounds");
            if (boundsObject != null) {
                bounds = parseBounds(boundsObject);
            }
        }
        JSONArray waypointArray = directionObject.optJSONArray("waypoints");
        if (waypointArray != null) {
            for (int i=0; i<waypointArray.length(); i++) {
                waypoints.add(parseWaypoint(waypointArray.getJSONObject(i)));
            }
        }
        List<Direction> subdirections = new ArrayList<>();
        JSONArray subdirectionsArray = directionObject.optJSONArray("subdirections");
        if (subdirectionsArray != null) {
            for (int i=0; i<subdirectionsArray.length(); i++) {
                subdirections.add(parseDirection(subdirectionsArray.getJSONObject(i)));
            }
        }
        DirectionMode mode = null;
        // A present "mode" value must be an object, or getJSONObject throws; when the key is
        // absent, mode stays null.
        if (directionObject.has("mode")) {
            mode = parseTravelMode(directionObject.getJSONObject("mode"));
        }
        return new Direction(from, to, distance, time, route, bounds, waypoints, subdirections, mode);
    }

    // _id, name, type and averageSpeed are all required.
    public static DirectionMode parseTravelMode(JSONObject modeObject) throws JSONException {
        String id = modeObject.getString("_id");
        String name = modeObject.getString("name");
        String type = modeObject.getString("type");
        double averageSpeed = modeObject.getDouble("averageSpeed");
        return new DirectionMode(id, name, averageSpeed, type);
    }

    // Each of floor, fromFloor and toFloor is null when its key is missing or JSON null, because
    // isNull covers both cases; any other value must be numeric.
    public static Route parseRouteStep(JSONObject routeStepObject) throws JSONException {
        Double floor = null;
        if (routeStepObject.isNull("floor") == false)
            floor = routeStepObject.getDouble("floor");
        FloorDetails floorDetails = null;
        if (routeStepObject.has("floorDetails") && !routeStepObject.isNull("floorDetails")) {
            floorDetails = parseFloorDetails(routeStepObject.getJSONObject("floorDetails"));
        }
        Double fromFloor = null;
        if (routeStepObject.isNull("fromFloor") == false)
            fromFloor = routeStepObject.getDouble("fromFloor");
        FloorDetails fromFloorDetails = null;
        if(routeStepObject.has("fromFloorDetails") && !routeStepObject.isNull("fromFloorDetails")) {
            fromFloorDetails = parseFloorDetails(routeStepObject.getJSONObject("fromFloorDetails"));
        }
        Double toFloor = null;
        if (routeStepObject.isNull("toFloor") == false)
            toFloor = routeStepObject.getDouble("toFloor");
        FloorDetails toFloorDetails = null;
        if(routeStepObject.has("toFloorDetails") && !routeStepObject.isNull("toFloorDetails")) {
            toFloorDetails = parseFloorDetails(routeStepObject.getJSONObject("toFloorDetails"));
        }
        // isStart and isEnd default to false. A missing traveltime becomes NaN through optDouble,
        // while distance and timeToEnd are required.
        Boolean isStartPoint = routeStepObject.optBoolean("isStart", false);
        Boolean isEndPoint = routeStepObject.optBoolean("isEnd", false);
        Double distance = routeStepObject.getDouble("distance");
        Double traveltime = routeStepObject.optDouble("traveltime");
        Double timeToEnd = routeStepObject.getDouble("timeToEnd");
        LatLngBounds bounds = null;
        // An array takes priority over an object for "bounds"; array bounds are padded by
        // parseBoundsArray, while object bounds are not.
        if (routeStepObject.optJSONArray("bounds") != null) {
            bounds = parseBoundsArray(routeStepObject.getJSONArray("bounds"));
        } else {
            JSONObject boundsObject = routeStepObject.optJSONObject("bounds");
            if (boundsObject != null) {
                bounds = parseBounds(boundsObject);
            }
        }
        // Missing connector types become empty strings.
        String connectorTypeTo = routeStepObject.optString("connectorTypeTo");
        String connectorTypeFrom = routeStepObject.optString("connectorTypeFrom");
        List<LatLng> path = new ArrayList<>();
        // The "path" array is required; a step without it throws.
        JSONArray pathArray = routeStepObject.getJSONArray("path");
        // Path points come either as coordinate objects or as [lat, lon] arrays
        for (int i=0; i<pathArray.length(); i++) {
            JSONObject pointObject = pathArray.optJSONObject(i);
            if (pointObject != null) {
                path.add(parseCoordinate(pointObject));
            } else {
                // An entry that is not an object must be an array with at least two numbers, or
                // getJSONArray or getDouble throws.
                path.add(new LatLng(pathArray.getJSONArray(i).getDouble(0), pathArray.getJSONArray(i).getDouble(1)));
            }
        }
        return new Route(floor, fromFloor, toFloor, isStartPoint, isEndPoint, traveltime, timeToEnd, bounds, distance, connectorTypeTo, connectorTypeFrom, path, floorDetails, fromFloorDetails, toFloorDetails);
    }

    // Expands the [latMin, lonMin, latMax, lonMax] box by a small margin on each side
    public static LatLngBounds parseBoundsArray(JSONArray boundsArray) throws JSONException {
        // For example, [48.0, 2.0, 48.1, 2.1] gives a southwest corner of (47.999, 1.999) and a
        // northeast corner of (48.101, 2.101); the margin is 0.001 degrees on every side.
        LatLng southwest = new LatLng(boundsArray.getDouble(0) - 0.001, boundsArray.getDouble(1) - 0.001);
        LatLng northeast = new LatLng(boundsArray.getDouble( 2) + 0.001, boundsArray.getDouble(3) + 0.001);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(southwest);
        builder.include(northeast);
        return builder.build();
    }

    // latitude, longitude and floor are each null when their key is absent, but a present key must
    // hold a number, so a JSON null makes getDouble throw. Missing ids become empty strings.
    public static DirectionPointWrapper parseWaypoint(JSONObject waypointObject) throws JSONException {
        Double lat = null;
        if (waypointObject.has("latitude") ){
            lat = waypointObject.getDouble("latitude");
        }
        Double lon = null;
        if (waypointObject.has("longitude") ){
            lon = waypointObject.getDouble("longitude");
        }

        Double floor = null;
        if (waypointObject.has("floor") ){
            floor = waypointObject.getDouble("floor");
        }

        String venueId = waypointObject.optString("venueId");
        String placeId = waypointObject.optString("placeId");
        String placeListId = waypointObject.optString("placeListId");

        return new DirectionPointWrapper(lat, lon, floor, venueId, placeId, placeListId);
    }

    // Expects a top-level array in which every element has an "objectClass". Only place and
    // placeList entries are kept, so venues and all other classes are dropped, unlike in
    // parseSearchResults.
    public static List<PlaceListProvider> parseSearchableList(String searchString) throws JSONException {
        JSONArray array = new JSONArray(searchString);
        List<PlaceListProvider> searchResults = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject result = array.getJSONObject(i);
            if (result.getString("objectClass").equals("place")) {
                searchResults.add(parsePlace(result));
            }
            if (result.getString("objectClass").equals("placeList")) {
                searchResults.add(parsePlaceList(result));
            }
        }

        return searchResults;
    }

    // Every key is optional, but any key that is present must have the expected type, or the
    // matching get call throws JSONException.
    public static ParsedUrlObject parseNavigationRequest(String navigationString) throws JSONException {
        JSONObject navigationObject = new JSONObject(navigationString);
        Venue venue = null;
        if (navigationObject.has("venue")) {
            venue = parseVenue(navigationObject.getJSONObject("venue"));
        }
        Place place = null;
        if (navigationObject.has("place")) {
            place = parsePlace(navigationObject.getJSONObject("place"));
        }
        String accessKey = null;
        if (navigationObject.has("accessKey")) {
            accessKey = navigationObject.getString("accessKey");
        }
        // The Location is created with the provider name "url". latitude, longitude, timestamp and
        // accuracy are required, and accuracy is narrowed to float; the floor is null when it is
        // missing or JSON null.
        IndoorLocation indoorLocation = null;
        if (navigationObject.has("indoorLocation")) {
            JSONObject indoorLocationObject = navigationObject.getJSONObject("indoorLocation");
            Location location = new Location("url");
            location.setLatitude(indoorLocationObject.getDouble("latitude"));
            location.setLongitude(indoorLocationObject.getDouble("longitude"));
            location.setTime(indoorLocationObject.getLong("timestamp"));
            location.setAccuracy((float)indoorLocationObject.getDouble("accuracy"));
            Double floor = null;
            if (indoorLocationObject.isNull("floor") == false)
                floor = indoorLocationObject.getDouble("floor");
            indoorLocation = new IndoorLocation(location, floor);
        }
        String type = null;
        if (navigationObject.has("type")) {
            type = navigationObject.getString("type");
        }
        // A numeric floor is kept, while a non-numeric one falls back to the Double.MAX_VALUE
        // marker and leaves floor null.
        Double floor = null;
        if (navigationObject.has("floor")) {
            Double number = navigationObject.optDouble("floor", Double.MAX_VALUE);
            if (number.equals(Double.MAX_VALUE) == false) {
                floor = number;
            }
        }
        Universe universe = null;
        if (navigationObject.has("universe")) {
            universe = parseUniverse(navigationObject.getJSONObject("universe"));
        }
        LatLngBounds bounds = null;
        if (navigationObject.has("bounds")) {
            // The array is [[swLat, swLon], [neLat, neLon]], and LatLngBounds.from takes north,
            // east, south and west in that order, so the northeast pair comes first. For example,
            // [[48.0, 2.0], [48.1, 2.1]] gives from(48.1, 2.1, 48.0, 2.0), with no padding.
            JSONArray boundsArray = navigationObject.getJSONArray("bounds");
            JSONArray southwestArray = boundsArray.getJSONArray(0);
            JSONArray northeastArray = boundsArray.getJSONArray(1);
            bounds = LatLngBounds.from(northeastArray.getDouble(0), northeastArray.getDouble(1), southwestArray.getDouble(0), southwestArray.getDouble(1));
        }
        Direction direction = null;
        if (navigationObject.has("direction")) {
            direction = parseDirection(navigationObject.getJSONObject("direction"));
        }
        // A "beacon" reads lat and lon from its nested "location" object and the floor from the
        // outer object; a "location" reads all three directly; a "place" goes through parsePlace.
        // Any other class leaves from null, and beacon and location entries require a numeric
        // floor.
        JsonConvertible from = null;
        if (navigationObject.has("from")) {
            JSONObject fromObject = navigationObject.getJSONObject("from");
            String objectClass = fromObject.getString("objectClass");
            if (objectClass.equals("beacon")) {
                JSONObject beaconLocation = fromObject.getJSONObject("location");
                from = new LatLngFloor(beaconLocation.getDouble("lat"), beaconLocation.getDouble("lon"), fromObject.getDouble("floor"));
            }
            if (objectClass.equals("place")) {
                from = parsePlace(fromObject);
            }
            if (objectClass.equals("location")) {
                from = new LatLngFloor(fromObject.getDouble("lat"), fromObject.getDouble("lon"), fromObject.getDouble("floor"));
            }
        }
        // Resolved with the same objectClass rules as the start point above.
        JsonConvertible to = null;
        if (navigationObject.has("to")) {
            JSONObject toObject = navigationObject.getJSONObject("to");
            String objectClass = toObject.getString("objectClass");
            if (objectClass.equals("beacon")) {
                JSONObject beaconLocation = toObject.getJSONObject("location");
                to = new LatLngFloor(beaconLocation.getDouble("lat"), beaconLocation.getDouble("lon"), toObject.getDouble("floor"));
            }
            if (objectClass.equals("place")) {
                to = parsePlace(toObject);
            }
            if (objectClass.equals("location")) {
                to = new LatLngFloor(toObject.getDouble("lat"), toObject.getDouble("lon"), toObject.getDouble("floor"));
            }
        }
        // accessibility, language and zoom stay null when absent; when present they must have the
        // right type, or the get call throws.
        Boolean accessibility = null;
        if (navigationObject.has("accessibility")) {
            accessibility = navigationObject.getBoolean("accessibility");
        }
        String language = null;
        if (navigationObject.has("language")) {
            language = navigationObject.getString("language");
        }
        Double zoom = null;
        if (navigationObject.has("zoom")) {
            zoom = navigationObject.getDouble("zoom");
        }
        return new ParsedUrlObject(venue, accessKey, indoorLocation, floor, type, bounds, place, from, to, direction, accessibility, universe, language, zoom);
    }

    // Returns false when "hasChanged" is missing; text that is not a JSON object throws.
    public static boolean hasChanged(String checkString) throws JSONException {
        JSONObject checkObject = new JSONObject(checkString);
        return checkObject.optBoolean("hasChanged", false);
    }

    // Parses the text as a JSON object, so malformed text or a top-level array throws
    // JSONException.
    public static JSONObject parseJson(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    // The text must hold a "data" object containing both "nodes" and "edges" arrays.
    public static GraphData parseGraph(String graphString) throws JSONException {
        List<IndoorVertex> nodes = new ArrayList<>();
        List<RouteEdge> edges = new ArrayList<>();
        Map<String, IndoorVertex> indoorVertexMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject(graphString).getJSONObject("data");
        JSONArray nodesArray = jsonObject.getJSONArray("nodes");
        JSONArray edgesArray = jsonObject.getJSONArray("edges");

        // Nodes are indexed by id before any edge is read, because edges name their endpoints by
        // id. An edge that names an id missing from the nodes gets a null endpoint from the map
        // lookup. With duplicate ids, the later node replaces the earlier one in the map, but both
        // stay in the list.
        for (int i=0; i<nodesArray.length(); i++) {
            IndoorVertex node = parseGraphNode(nodesArray.getJSONObject(i));
            nodes.add(node);
            indoorVertexMap.put(node.getId(), node);
        }

        for (int i=0; i<edgesArray.length(); i++) {
            RouteEdge edge = parseGraphEdge(edgesArray.getJSONObject(i), indoorVertexMap);
            edges.add(edge);
        }

        return new GraphData(nodes, edges);
    }

    // The node id is in "v", and lat and lon are required. A missing floor becomes NaN, a missing
    // or non-object connector gives null, and the last constructor argument is always false.
    static IndoorVertex parseGraphNode(JSONObject nodeObject) throws JSONException {
        String id = nodeObject.getString("v");
        JSONObject value = nodeObject.getJSONObject("value");
        double lat = value.getDouble("lat");
        double lon = value.getDouble("lon");
        Double floor = value.optDouble("floor");
        Connector connector = parseConnector(value.optJSONObject("connector"));
        return new IndoorVertex(id, connector, new LatLng(lat, lon), floor, false);
    }

    // Endpoint ids are in "v" and "w", and are resolved through the map built in parseGraph.
    // penalty, durationsPerMode and modes are required, and every modes entry needs _id and
    // averageSpeed.
    static RouteEdge parseGraphEdge(JSONObject edgeObject, Map<String, IndoorVertex> indoorVertexMap) throws JSONException {
        IndoorVertex from = indoorVertexMap.get(edgeObject.getString("v"));
        IndoorVertex to = indoorVertexMap.get(edgeObject.getString("w"));
        JSONObject value = edgeObject.getJSONObject("value");
        Map<String, Double> modes = new HashMap<>();
        Map<String, Double> averageSpeed = new HashMap<>();
        double penalty = value.getDouble("penalty");
        JSONObject durationPerModes = value.getJSONObject("durationsPerMode");

        // Durations are keyed by the keys of the durationsPerMode object, while speeds below are
        // keyed by each mode's _id; the two maps are filled independently, so they need not share
        // keys.
        Iterator<String> iter = durationPerModes.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Double modeValue = durationPerModes.getDouble(key);
            modes.put(key, modeValue);
        }

        JSONArray modesArray = value.getJSONArray("modes");

        for (int i=0; i<modesArray.length(); i++) {
            JSONObject modeObject = modesArray.getJSONObject(i);
            String key = modeObject.getString("_id");
            double modeValue = modeObject.getDouble( "averageSpeed");
            averageSpeed.put(key, modeValue);
        }

        return new RouteEdge(from, to, penalty, modes, averageSpeed);
    }

    // A null object gives null; otherwise isAccessible, type and direction are all required.
    static Connector parseConnector(JSONObject connectorObject) throws JSONException {
        if (connectorObject == null)
            return null;
        boolean isAccessible = connectorObject.getBoolean("isAccessible");
        String type = connectorObject.getString("type");
        String direction = connectorObject.getString("direction");

        return new Connector(isAccessible, type, direction);
    }

    // Missing displayName and email become empty strings; organizations are read from the
    // "organizations" array.
    public static UserProfile parseUserProfile(String userProfileString) throws JSONException {
        JSONObject userProfileObject = new JSONObject (userProfileString);
        String displayName = userProfileObject.optString("displayName");
        String email = userProfileObject.optString("email");
        List<Organization> organizations = parseOrganizations(userProfileObject.optJSONArray("organizations"));
        return new UserProfile(displayName, email, organizations);
    }

    // Missing _id and name become empty strings, so this method never throws.
    public static Organization parseOrganization(JSONObject jsonObject) {
        String id = jsonObject.optString("_id");
        String name = jsonObject.optString("name");

        return new Organization(id, name);
    }

    // Only keys that are present reach the builder, and absent keys leave the builder's own values
    // in place. For the string keys, a JSON null value is passed as the text "null", because
    // optString returns that text.
    public static Style parseStyle(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        Style.StyleBuilder builder = new Style.StyleBuilder();

        if (jsonObject.has("fillColor")) {
            builder.withFillColor(jsonObject.optString("fillColor"));
        }

        if (jsonObject.has("fillOpacity")) {
            builder.withFillOpacity(jsonObject.optDouble("fillOpacity"));
        }

        if (jsonObject.has("strokeColor")) {
            builder.withStrokeColor(jsonObject.optString("strokeColor"));
        }

        if (jsonObject.has("strokeOpacity")) {
            builder.withStrokeOpacity(jsonObject.optDouble("strokeOpacity"));
        }

        if (jsonObject.has("strokeWidth")) {
            // optInt truncates, so a width of 1.5 becomes 1.
            builder.withStrokeWidth(jsonObject.optInt("strokeWidth"));
        }

        if (jsonObject.has("markerDisplay")) {
            builder.withMarkerDisplay(jsonObject.optBoolean("markerDisplay"));
        }

        if (jsonObject.has("shapeDisplay")) {
            builder.withShapeDisplay(jsonObject.optBoolean("shapeDisplay"));
        }

        // Both "shapeDisplay" and "polygonDisplay" set the shape display, and "polygonDisplay" is
        // applied second, so it wins when both are present.
        if (jsonObject.has("polygonDisplay")) {
            builder.withShapeDisplay(jsonObject.optBoolean("polygonDisplay"));
        }

        if (jsonObject.has("titleDisplay")) {
            builder.withTitleDisplay(jsonObject.optBoolean("titleDisplay"));
        }

        if (jsonObject.has("iconName")) {
            builder.withIconName(jsonObject.optString("iconName"));
        }

        if (jsonObject.has("title")) {
            builder.withTitle(jsonObject.optString("title"));
        }

        // Zoom limits skip JSON null values as well as missing keys; a non-numeric value becomes
        // NaN through optDouble.
        if (jsonObject.has("minZoom") && !jsonObject.isNull("minZoom")) {
            builder.withMinZoom(jsonObject.optDouble("minZoom"));
        }

        if (jsonObject.has("maxZoom") && !jsonObject.isNull("maxZoom")) {
            builder.withMaxZoom(jsonObject.optDouble("maxZoom"));
        }

        return builder.build();
    }

    // The corners come from the "southWest" and "northEast" objects through parseCoordinate,
    // without the margin that parseBoundsArray adds.
    public static LatLngBounds parseBounds(JSONObject jsonObject) {
        LatLngFloor sw = parseCoordinate(jsonObject.optJSONObject("southWest"));
        LatLngFloor ne = parseCoordinate(jsonObject.optJSONObject("northEast"));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(sw);
        builder.include(ne);
        return builder.build();
    }

    // _id and name are null when absent, and translations are null when the array is absent,
    // because parseTranslations returns null for a null array.
    public static IssueType parseIssueType(JSONObject jsonObject) throws JSONException {
        String id = null;
        if (jsonObject.has("_id"))
            id = jsonObject.getString("_id");
        String name = null;
        if (jsonObject.has("name"))
            name = jsonObject.getString("name");
        List<Translation> translations = parseTranslations(jsonObject.optJSONArray("translations"));
        return new IssueType(id, name, translations);
    }

    // Parses the text as a single JSON object and delegates to the JSONObject overload.
    public static Issue parseIssue(String issueString) throws JSONException {
        return parseIssue(new JSONObject(issueString));
    }

    // _id is null when absent, while every other text field becomes an empty string.
    public static Issue parseIssue(JSONObject jsonObject) throws JSONException {
        String id = null;
        if (jsonObject.has("_id"))
            id = jsonObject.getString("_id");
        String venueId = jsonObject.optString("venueId");
        String username = jsonObject.optString("owner");
        String placeId = jsonObject.optString("placeId");
        String reporterEmail = jsonObject.optString("reporterEmail");
        // Status code: 0 when closed, 1 otherwise
        int status = !jsonObject.optString("status").equals("closed")  ? 1 : 0;
        String priorityString = jsonObject.optString("priority");
        // Priority code: 2 for high, 0 for low, 1 otherwise
        int priority = 1;
        // The comparisons are case-sensitive, so "High" and a missing priority both map to 1.
        if (priorityString.equals("high"))
            priority = 2;
        if (priorityString.equals("low"))
            priority = 0;
        String summary = jsonObject.optString("summary");
        String description = jsonObject.optString("description");
        String issueTypeId = jsonObject.optString("issueTypeId");

        return new Issue(id, venueId, username, placeId, reporterEmail, status, priority, summary, description, issueTypeId);
    }

    // Parses the text as a single JSON object and delegates to the private JSONObject overload.
    public static ApiError parseApiError(String jsonString) throws JSONException {
        return parseApiError(new JSONObject(jsonString));
    }

    // The message defaults to an empty string. Each key of the "errors" object names a field, and
    // the errors keep the order that keys() yields; with no "errors" object the list is empty.
    private static ApiError parseApiError(JSONObject errorJson) throws JSONException {
        String message = errorJson.optString("message");
        JSONObject errorsHash = errorJson.optJSONObject("errors");
        List<ApiError.FieldError> errors = new ArrayList<>();
        if (errorsHash != null) {
            Iterator<String> iter = errorsHash.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Values that are not objects, such as plain strings, are skipped instead of
                // causing a throw.
                if (errorsHash.get(key) instanceof JSONObject) {
                    errors.add(parseFieldError(errorsHash.getJSONObject(key), key));
                }
            }
        }
        return new ApiError(message, errors);
    }

    // Missing message and code become empty strings. Entries of "expected" are turned into text
    // through optString, and the list is empty when that array is absent.
    private static ApiError.FieldError parseFieldError(JSONObject error, String field) {
        String message = error.optString("message");
        String code = error.optString("code");
        JSONArray expectedArray = error.optJSONArray("expected");
        List<String> expectedValues = new ArrayList<>();
        if (expectedArray != null) {
            for (int i = 0; i < expectedArray.length(); i++) {
                expectedValues.add(expectedArray.optString(i));
            }
        }

        return new ApiError.FieldError(message, field, code, expectedValues);
    }
}
