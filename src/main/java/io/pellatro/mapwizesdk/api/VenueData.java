/*
 * Holds what was loaded for one venue: the venue itself, its universes, floors and direction modes
 * grouped by string key, feature images, organization external ids and style sheets. Only the
 * style sheets are reshaped, from a list into a map keyed by sheet id at construction. The other
 * collections are stored and returned as passed in.
 */
package io.pellatro.mapwizesdk.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueData {
    private Venue venue;
    private List<NamedImage> features;
    private Map<String, StyleSheet> styleSheets = new HashMap<>();
    private List<Universe> universes;
    private Map<String, List<Floor>> floorsByUniverse;
    private Map<String, List<DirectionMode>> directionModes;
    private List<String> organizationExternalIds;

    VenueData(Venue venue, List<Universe> universes, Map<String, List<Floor>> floorsByUniverse, List<NamedImage> features, List<StyleSheet> styles, Map<String, List<DirectionMode>> directionModes, List<String> organizationExternalIds) {
        this.venue = venue;
        this.universes = universes;
        this.floorsByUniverse = floorsByUniverse;
        this.features = features;
        // styles must not be null or the loop throws; two sheets with the same id leave only the
        // later one in the map.
        for (StyleSheet styleSheet: styles) {
            styleSheets.put(styleSheet.getSheetId(), styleSheet);
        }
        this.directionModes = directionModes;
        this.organizationExternalIds = organizationExternalIds;
    }

    public Venue getVenue() {
        return venue;
    }

    public List<NamedImage> getFeatures() {
        return features;
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by this object.
     */
    public Map<String, StyleSheet> getStyleSheets() {
        return styleSheets;
    }

    public List<Universe> getUniverses() {
        return universes;
    }

    public Map<String, List<DirectionMode>> getDirectionModes() {
        return directionModes;
    }

    public List<String> getOrganizationExternalIds() {
        return organizationExternalIds;
    }

    public Map<String, List<Floor>> getFloorsByUniverse() {
        return floorsByUniverse;
    }
}
