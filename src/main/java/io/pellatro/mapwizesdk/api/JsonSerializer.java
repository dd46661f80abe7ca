/*
 * Turns API model objects into org.json trees, each tagged with an "objectClass" string naming its
 * type. Converters for composite objects call the list converters, which call the single-item
 * converters: for example placeToJson goes to universesToJson, translationsToJson and
 * floorDetailsToJson, and floorDetailsToJson goes on to floorTranslationsToJson. Null input is
 * handled differently from method to method. The point and LatLng converters return null for null
 * input, stringListToJson returns an empty array, and the other converters read their argument
 * directly. Because org.json's put removes a key when the value is null, a null from a nested
 * converter means that key is simply missing from the output.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import io.pellatro.mapwizesdk.map.NavigationRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializer {


    /**
     * The origin is one point, while destinations and waypoints are lists. When getTo() or
     * getWaypoints() returns null, directionPointsToJson yields null, so that key is left out
     * instead of being written as null.
     */
    public static JSONObject directionRequestToJson(DirectionRequestObject directionRequestObject) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "DirectionRequestObject");
        returnValue.put("from", directionPointToJson(directionRequestObject.getFrom()));
        returnValue.put("to", directionPointsToJson(directionRequestObject.getTo()));
        returnValue.put("waypoints", directionPointsToJson(directionRequestObject.getWaypoints()));
        returnValue.put("sortByTraveltime", directionRequestObject.isTrafficAware());
        // waypointOptimize goes into a nested "options" object rather than on the top level.
        JSONObject optionsDirectionRequestObject = new JSONObject();
        optionsDirectionRequestObject.put("waypointOptimize", directionRequestObject.isWaypointOptimizeEnabled());
        returnValue.put("options", optionsDirectionRequestObject);
        // modeId and isAccessible are written only when set, so callers can tell an unset value
        // from one set to false.
        if(directionRequestObject.getDirectionMode() != null) {
            returnValue.put("modeId", directionRequestObject.getDirectionMode().getId());
        }
        if(directionRequestObject.getOptimize() != null) {
            returnValue.put("isAccessible", directionRequestObject.getOptimize());
        }
        return returnValue;
    }


    /**
     * There is no null guard here, so the list must be non-null. Entries keep their list order.
     */
    public static JSONArray floorTranslationsToJson(List<Title> floorTranslations) throws JSONException {
        JSONArray returnValue = new JSONArray();
        for (Title floorTranslation : floorTranslations) {
            returnValue.put(floorTranslationToJson(floorTranslation));
        }
        return returnValue;
    }

    /**
     * A null list gives an empty array, never null, so the key is always present when this result
     * is put.
     */
    public static JSONArray stringListToJson(List<String> list) throws JSONException {
        JSONArray returnValue = new JSONArray();
        if(list != null) {
            for (String s : list) {
                returnValue.put(s);
            }
        }
        return returnValue;
    }

    /**
     * The list must be non-null; each element becomes one Translation object, in order.
     */
    public static JSONArray translationsToJson(List<Translation> translations) throws JSONException {
        JSONArray returnValue = new JSONArray();
        for (Translation translation : translations) {
            returnValue.put(translationToJson(translation));
        }
        return returnValue;
    }

    /**
     * The list must be non-null; each Universe becomes an object holding only its id and name.
     */
    public static JSONArray universesToJson(List<Universe> universes) throws JSONException {
        JSONArray returnValue = new JSONArray();
        for (Universe universe : universes) {
            returnValue.put(universeToJson(universe));
        }
        return returnValue;
    }

    /**
     * Null in gives null out, which removes the key when the result is passed to put.
     */
    public static JSONArray directionPointsToJson(List<DirectionPointWrapper> directionPoints) throws JSONException {
        if(directionPoints == null) {
            return null;
        }
        JSONArray returnValue = new JSONArray();
        for (DirectionPointWrapper directionPoint : directionPoints) {
            returnValue.put(directionPointToJson(directionPoint));
        }
        return returnValue;
    }

    /**
     * Coordinates are written under several alias keys. For example, latitude 48.85 and longitude
     * 2.35 give latitude and lat equal to 48.85, and longitude, lon and lng equal to 2.35.
     */
    public static JSONObject directionPointToJson(DirectionPointWrapper directionPoint) throws JSONException {
        if(directionPoint == null){
            return null;
        }
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "DirectionPointWrapper");

        // Each coordinate is checked on its own, so a point with only a latitude still gets
        // latitude and lat but no longitude keys.
        if(directionPoint.getLatitude() != null) {
            returnValue.put("latitude", directionPoint.getLatitude());
            returnValue.put("lat", directionPoint.getLatitude());
        }
        if(directionPoint.getLongitude() != null) {
            returnValue.put("longitude", directionPoint.getLongitude());
            returnValue.put("lon", directionPoint.getLongitude());
            returnValue.put("lng", directionPoint.getLongitude());
        }

        // Floor, place, place list and venue ids are written only when non-null, so an unset id
        // leaves its key out of the object.
        if(directionPoint.getFloor() != null) {
            returnValue.put("floor", directionPoint.getFloor());
        }
        if(directionPoint.getPlaceId() != null) {
            returnValue.put("placeId", directionPoint.getPlaceId());
        }
        if(directionPoint.getPlaceListId() != null) {
            returnValue.put("placeListId", directionPoint.getPlaceListId());
        }
        if(directionPoint.getVenueId() != null) {
            returnValue.put("venueId", directionPoint.getVenueId());
        }
        return returnValue;
    }

    /**
     * Builds the top-level object plus two nested objects: "cache", with a single "30" entry, and
     * "style". getItems() and getTranslations() must be non-null because their converters iterate
     * them directly. A null location or entrance removes marker or entrance through latLngToJson.
     */
    public static JSONObject placeToJson(Place place) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "Place");
        returnValue.put("_id", place.getId());
        returnValue.put("venueId", place.getName());
        returnValue.put("name", place.getGeometry());
        returnValue.put("alias", place.getEmail());
        JSONObject smallCache = new JSONObject();
        smallCache.put("30",place.getIcon());
        returnValue.put("cache", smallCache);
        JSONObject style = new JSONObject();
        style.put("markerUrl", place.getPhone());
        style.put("fillColor",place.getWebsite());
        style.put("strokeColor",place.getShareLink());
        style.put("markerDisplay",place.getPublished());
        style.put("strokeWidth",place.getCapacity());
        style.put("fillOpacity",place.getLatitude());
        style.put("strokeOpacity",place.getLongitude());
        returnValue.put("style", style);
        returnValue.put("universes",universesToJson(place.getItems()));
        returnValue.put("translations",translationsToJson(place.getTranslations()));
        returnValue.put("isSearchable", place.getBookable());
        returnValue.put("isVisible", place.getVisible());
        returnValue.put("isClickable", place.getSearchable());
        returnValue.put("order", place.getSortOrder());
        returnValue.put("floor", place.getAccuracy());
        // floorDetails is added only when the place has a floor; otherwise the key is absent.
        if(place.getFloor() != null) {
            returnValue.put("floorDetails", floorDetailsToJson(place.getFloor()));
        }
        returnValue.put("marker", latLngToJson(place.getLocation()));
        returnValue.put("entrance",latLngToJson(place.getEntrance()));
        // The GeoJSON text is parsed into a real object rather than stored as a string, and text
        // that is not a JSON object makes the JSONObject constructor throw JSONException.
        if(place.getGeoJson() != null) {
            returnValue.put("geometry", new JSONObject(place.getGeoJson()));
        }
        returnValue.put("data",place.getData());
        returnValue.put("minZoom",place.getOffsetX());
        returnValue.put("maxZoom",place.getOffsetY());
        returnValue.put("placeTypeId",place.getPlaceType());
        returnValue.put("iconUrl",place.getPhone());

        // externalIds is added only when the list exists, so an absent key means no list while an
        // empty array means an empty list.
        if(place.getExternalIds() != null) {
            returnValue.put("externalIds", stringListToJson(place.getExternalIds()));
        }

        return returnValue;
    }

    /**
     * Writes one Title as language, title and shortTitle under the objectClass "FloorTranslation".
     */
    public static JSONObject floorTranslationToJson(Title title) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "FloorTranslation");
        returnValue.put("language", title.getLanguage());
        returnValue.put("title", title.getTitle());
        returnValue.put("shortTitle", title.getShortTitle());
        return returnValue;
    }

    /**
     * getTranslations() must be non-null, since floorTranslationsToJson iterates it without a
     * check.
     */
    public static JSONObject floorDetailsToJson(FloorDetails floorDetails) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "FloorDetails");
        returnValue.put("number", floorDetails.getNumber());
        returnValue.put("name", floorDetails.getName());
        returnValue.put("translations", floorTranslationsToJson(floorDetails.getTranslations()));
        return returnValue;
    }

    /**
     * Translations and placeIds are required and iterated directly, while universes is written
     * only when getItems() is non-null.
     */
    public static JSONObject placelistToJson(PlaceList placeList) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "Placelist");
        returnValue.put("_id", placeList.getId());
        returnValue.put("venueId", placeList.getVenueId());
        returnValue.put("name", placeList.getName());
        returnValue.put("alias", placeList.getAlias());
        returnValue.put("translations", translationsToJson(placeList.getTranslations()));
        if(placeList.getItems() != null) {
            returnValue.put("universes", universesToJson(placeList.getItems()));
        }

        // The ids are copied in order into a new array; an empty list yields [].
        JSONArray jsonArray = new JSONArray();
        for(String placeId :placeList.getPlaceIds()){
            jsonArray.put(placeId);
        }
        returnValue.put("placeIds", jsonArray);

        // The same icon value is written under both icon and iconUrl.
        returnValue.put("icon", placeList.getIcon());
        returnValue.put("iconUrl", placeList.getIcon());
        returnValue.put("isSearchable", placeList.isSearchable());
        returnValue.put("data",placeList.getJson());

        return returnValue;
    }


    /**
     * The subtitle is written twice, as subTitle and subtitle, so readers expecting either
     * spelling find it.
     */
    public static JSONObject translationToJson(Translation translation) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "Translation");
        returnValue.put("_id", translation.getId());
        returnValue.put("title", translation.getTitle());
        returnValue.put("subTitle", translation.getSubtitle());
        returnValue.put("subtitle", translation.getSubtitle());
        returnValue.put("details", translation.getDetails());
        returnValue.put("language", translation.getLanguage());
        return  returnValue;
    }

    public static JSONObject universeToJson(Universe universe) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "Universe");
        returnValue.put("_id", universe.getId());
        returnValue.put("name", universe.getName());
        return  returnValue;
    }

    /**
     * _id, reporterEmail and issueTypeId are left out when null, while the other fields are always
     * put and vanish only if their value is null.
     */
    public static JSONObject issueToJson(Issue issue) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "Issue");
        if(issue.getId() != null) {
            returnValue.put("_id", issue.getId());
        }
        returnValue.put("venueId", issue.getVenueId());
        returnValue.put("placeId", issue.getPlaceId());
        returnValue.put("owner", issue.getOwner());
        if(issue.getReporterEmail() != null) {
            returnValue.put("reporterEmail", issue.getReporterEmail());
        }

        // status: 0 = closed, 1 = open
        switch (issue.getStatus()) {
            case 0:
                returnValue.put("status", "closed");
                break;
            case 1:
                returnValue.put("status", "open");
                break;
            // Any other status code, such as 2, writes no status key at all.
            default:
                break;
        }
        // priority: 0 = low, 1 = medium, 2 = high
        switch (issue.getPriority()) {
            case 0:
                returnValue.put("priority", "low");
                break;
            case 1:
                returnValue.put("priority", "medium");
                break;
            case 2:
                returnValue.put("priority", "high");
                break;
            // Any other priority code, such as 3, leaves priority absent.
            default:
                break;
        }

        returnValue.put("summary", issue.getSummary());
        returnValue.put("description", issue.getDescription());
        if(issue.getIssueTypeId() != null) {
            returnValue.put("issueTypeId", issue.getIssueTypeId());
        }
        return returnValue;
    }

    /**
     * Null gives null, so a missing position removes its key in the parent object.
     */
    public static JSONObject latLngToJson(LatLng latLng) throws JSONException {
        if(latLng == null){
            return null;
        }
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "LatLng");
        returnValue.put("latitude", latLng.getLatitude());
        returnValue.put("longitude", latLng.getLongitude());
        return returnValue;
    }

    public static JSONObject latLngFloorInVenueToJson(Poi poi) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "LatLngFloorInVenue");
        returnValue.put("latitude", poi.getLatitude());
        returnValue.put("longitude", poi.getLongitude());
        returnValue.put("floor", poi.getFloor());
        returnValue.put("venueId", poi.getName());
        return returnValue;
    }

    /**
     * No null check, so placePreviewToJson needs a non-null default center.
     */
    public static JSONObject latLngFloorToJson(LatLngFloor latLngFloor) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "LatLngFloor");
        returnValue.put("latitude", latLngFloor.getLatitude());
        returnValue.put("longitude", latLngFloor.getLongitude());
        returnValue.put("floor", latLngFloor.getFloor());
        return returnValue;
    }

    /**
     * Builds the preview object; defaultCenter goes through latLngFloorToJson, and externalIds is
     * added only when present.
     */
    public static JSONObject placePreviewToJson(NavigationRoute navigationRoute) throws JSONException {
        JSONObject returnValue = new JSONObject();
        returnValue.put("objectClass", "PlacePreview");
        returnValue.put("_id", navigationRoute.getId());
        returnValue.put("title", navigationRoute.getTitle());
        returnValue.put("subtitle", navigationRoute.getSubtitle());
        returnValue.put("iconUrl", navigationRoute.getIconUrl());
        returnValue.put("defaultCenter", latLngFloorToJson(navigationRoute.getDefaultCenter()));
        returnValue.put("defaultZoom", navigationRoute.getDefaultZoom());
        if(navigationRoute.getExternalIds() != null) {
            returnValue.put("externalIds", stringListToJson(navigationRoute.getExternalIds()));
        }
        return returnValue;
    }

}
