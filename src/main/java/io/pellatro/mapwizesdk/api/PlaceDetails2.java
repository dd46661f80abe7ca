/*
 * Holds the detailed record of a place: location on a floor, marker, style, contact details,
 * photos, opening hours, events, issue types, translations and universes. Some parts are kept as
 * loosely typed maps and lists of maps rather than typed objects. The public constructor stores
 * every value by reference without validation. Most getters hand those references straight back.
 * findTranslation picks a translation by language, with a fallback to the first entry.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;
import java.util.Map;

public class PlaceDetails2 {

    private String id;
    private String name;
    private FloorDetails floor;
    private String geometry;
    private LatLngFloor marker;
    /**
     * Loosely typed as a map of keys to arbitrary values, as are venue and data, so callers must
     * cast what they read.
     */
    private Map<String, Object> placeType;
    private Map<String, Object> venue;
    private Style style;
    private Map<String, Object> data;
    private List<Translation> translations;
    private List<Universe> universes;
    private String calendarEmail;
    private List<String> photos;
    /**
     * Each opening-hours entry is a map of keys to arbitrary values, not a typed object, and
     * events use the same shape.
     */
    private List<Map<String, Object>> openingHours;
    private String phone;
    private String website;
    private Integer capacity;
    private String timezone;
    private String shareLink;
    private List<Map<String, Object>> events;
    /**
     * The only field declared final. Like the others, it is assigned once in the constructor.
     */
    private final List<IssueType> issueTypes;
    private List<String> externalIds;

    /**
     * Every argument is stored as given, including nulls and shared list or map references, with
     * no copies or checks.
     */
    public PlaceDetails2(String id, String name, FloorDetails floor, String geometry, LatLngFloor marker, Map<String, Object> placeType, Map<String, Object> venue, Style style, Map<String, Object> data, List<Translation> translations, List<Universe> universes, String calendarEmail, List<String> photos, List<Map<String, Object>> openingHours, String phone, String website, Integer capacity, String timezone, String shareLink, List<Map<String, Object>> events, List<IssueType> issueTypes, List<String> externalIds) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.geometry = geometry;
        this.marker = marker;
        this.placeType = placeType;
        this.venue = venue;
        this.style = style;
        this.data = data;
        this.translations = translations;
        this.universes = universes;
        this.calendarEmail = calendarEmail;
        this.photos = photos;
        this.openingHours = openingHours;
        this.phone = phone;
        this.website = website;
        this.capacity = capacity;
        this.timezone = timezone;
        this.shareLink = shareLink;
        this.events = events;
        this.issueTypes = issueTypes;
        this.externalIds = externalIds;
    }

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public List<Map<String, Object>> getOpeningHours() {
        return openingHours;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public List<Universe> getUniverses() {
        return universes;
    }

    public String getWebsite() {
        return website;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getShareLink() {
        return shareLink;
    }

    public Style getStyle() {
        return style;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public LatLngFloor getMarker() {
        // Returns the marker exactly as it was passed to the constructor, which may be null.
        return this.marker;
    }

    public List<IssueType> getIssueTypes() {
        // Returns the constructor's list itself, so changes the caller makes to it are visible
        // through this object.
        return issueTypes;
    }

    @Override
    public String toString() {
        // The text is labelled "PlaceDetails", not with this class's name, and the place type is
        // keyed "placetype".
        return "PlaceDetails{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", geometry='" + geometry + '\'' +
                ", marker=" + marker +
                ", placetype=" + placeType +
                ", venue=" + venue +
                ", style=" + style +
                ", data=" + data +
                ", translations=" + translations +
                ", universes=" + universes +
                ", calendarEmail='" + calendarEmail + '\'' +
                ", photos=" + photos +
                ", openingHours=" + openingHours +
                ", phone='" + phone + '\'' +
                ", website='" + website + '\'' +
                ", capacity=" + capacity +
                ", timezone='" + timezone + '\'' +
                ", shareLink='" + shareLink + '\'' +
                ", events=" + events +
                ", issueTypes=" + issueTypes +
                ", externalIds=" + externalIds +
                '}';
    }

    public FloorDetails getFloor() {
        return floor;
    }

    /**
     * The first translation whose language equals preferredLocale is returned, otherwise the first
     * entry. For example, translations "en" and "fr" with "fr" requested give "fr", while "de"
     * gives "en". A null list throws NullPointerException and an empty list throws
     * IndexOutOfBoundsException.
     */
    public Translation findTranslation(String preferredLocale) {
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(preferredLocale)
            ) {
                return translation;
            }
        }
        return translations.get(0);
    }
}
