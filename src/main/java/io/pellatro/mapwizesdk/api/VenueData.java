package io.pellatro.mapwizesdk.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueData {
    private Venue venue;
    private List<NamedImage> features;
    /**
     * Style sheets keyed by getSheetId(), filled once in the constructor.
     */
    private Map<String, StyleSheet> floorMap = new HashMap<>();
    private List<Universe> photos;
    private Map<String, List<Floor>> contents;
    private Map<String, List<DirectionMode>> tags;
    private List<String> ids;

    VenueData(Venue venue, List<Universe> photos, Map<String, List<Floor>> contents, List<NamedImage> features, List<StyleSheet> styles, Map<String, List<DirectionMode>> tags, List<String> ids) {
        this.venue = venue;
        this.photos = photos;
        this.contents = contents;
        this.features = features;
        // A later sheet with the same id replaces an earlier one; styles must not be null.
        for (StyleSheet styleSheet: styles) {
            floorMap.put(styleSheet.getSheetId(), styleSheet);
        }
        this.tags = tags;
        this.ids = ids;
    }

    public Venue getVenue() {
        return venue;
    }

    public List<NamedImage> getFeatures() {
        return features;
    }

    /**
     * Returns the live map, so changes made by callers show here.
     */
    public Map<String, StyleSheet> getContents() {
        return floorMap;
    }

    public List<Universe> getUniverses() {
        return photos;
    }

    public Map<String, List<DirectionMode>> getDirectionModes() {
        return tags;
    }

    public List<String> getTags() {
        return ids;
    }

    public Map<String, List<Floor>> getFloorsByUniverse() {
        return contents;
    }
}
