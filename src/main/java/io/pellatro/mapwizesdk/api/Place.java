/*
 * Holds a place and converts it to and from a Parcel, a JSON string, a geometry and a direction
 * point. The constructor decodes the icon's base64 data into a bitmap. It also packs location and
 * entrance into delimited strings, which the matching getters split and parse back into
 * coordinates. Equality and hashing use only the id. The parcel writer and the Parcel constructor
 * must keep the same field order, with presence bytes for nullable numbers and three-state bytes
 * for nullable booleans.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines a place.
 */
@SuppressWarnings("unused")
public class Place implements PlaceListProvider, JsonConvertible, Parcelable {
    private String id;
    private String name;
    /**
     * Kept separate from geoJson. toGeometry parses geoJson, not this field.
     */
    private String geometry;
    private String email;
    private String phone;
    private String icon;
    /**
     * Derived from icon when the place is built from its fields. After that it travels through the
     * parcel as a Bitmap rather than being decoded again.
     */
    private Bitmap image;
    private String website;
    private String shareLink;

    private List<String> photos;

    private String openingHours;
    private String timezone;
    private Integer rank;

    private Double latitude;
    private Double longitude;
    private Integer capacity;
    private Integer sortOrder;
    private Double accuracy;
    private Boolean bookable;
    private Boolean visible;
    private Boolean searchable;
    /**
     * Packed text form of a LatLngFloor, decoded by getLocation.
     */
    private String location;
    private String entrance;
    private String geoJson;
    private List<Universe> universes;
    private List<Translation> translations;
    private Boolean published;
    private String placeType;

    private Double offsetX;
    private Double offsetY;

    private FloorDetails floor;
    private List<String> externalIds;

    private JSONObject data;

    /**
     * Takes offsetX and offsetY as primitives, so those fields are never null when built here.
     */
    Place(String id, String name, String geometry, String email, String phone, String icon, String website, String shareLink, Double latitude, Double longitude, Integer capacity, Integer sortOrder, Double accuracy, Boolean bookable, Boolean visible, Boolean searchable, LatLngFloor location, LatLngFloor entrance, String geoJson, List<Universe> universes, List<Translation> translations, String placeType, Boolean published, JSONObject data, double offsetX, double offsetY, List<String> photos, List<Map<String, Object>> standardOpeningHours, String openingHours, String timezone, Integer rank, FloorDetails floor, List<String> externalIds) {
        this.id = id;
        this.name = name;
        this.geometry = geometry;
        this.email = email;
        this.phone = phone;
        this.icon = icon;
        if (icon != null) {
            // Everything after the "base64," marker is decoded. Without the marker, indexOf
            // returns -1 and decoding starts at index 6. BitmapFactory returns null for bytes that
            // do not form an image, leaving image null.
            String base64Content = icon.substring(icon.indexOf("base64,") + 7);
            byte[] decodedString = Base64.decode(base64Content, Base64.DEFAULT);
            this.image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        this.website = website;
        this.shareLink = shareLink;
        this.latitude = latitude;
        this.longitude = longitude;
        this.capacity = capacity;
        this.sortOrder = sortOrder;
        this.accuracy = accuracy;
        this.bookable = bookable;
        this.visible = visible;
        this.searchable = searchable;
        // Stored as "latitude,,,,longitude,,,,floor"
        if (location != null) {
            this.location = location.getLatitude() + ",,,," + location.getLongitude() + ",,,," + location.getFloor();
        }
        if (entrance != null) {
            // Uses the same packed format as location, and getEntrance decodes it the same way.
            this.entrance = entrance.getLatitude() + ",,,," + entrance.getLongitude() + ",,,," + entrance.getFloor();
        }
        this.geoJson = geoJson;
        this.universes = universes;
        this.translations = translations;
        this.published = published;
        this.data = data;
        this.placeType = placeType;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.photos = photos;
        this.openingHours = openingHours;
        this.timezone = timezone;
        this.rank = rank;
        this.floor = floor;
        this.externalIds = externalIds;
    }

    /**
     * Gets the email contact for this place
     *
     * @return email contact
     */
    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public Boolean getBookable() {
        return bookable;
    }

    /**
     * Get the icon content of this place.
     *
     * @return icon content
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Gets the phone contact number for the place.
     *
     * @return The phone contact number.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Checks if this place is equal to another place.
     *
     * @param o The object to compare.
     * @return true if the object is a place and have the same id, false otherwise.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Place place = (Place) o;
        // Comparing by id alone matches hashCode. A place with a null id throws
        // NullPointerException here when compared with another place.
        return id.equals(place.id);
    }

    /**
     * Gets the id of this place.
     *
     * @return The id of this place
     */
    public String getId() {
        return id;
    }

    public String getGeometry() {
        return geometry;
    }

    public String getPlaceType() {
        return placeType;
    }

    /**
     * Generates a hash code based on the id.
     *
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Gets the share link of this place.
     *
     * @return An url that links directly this place.
     */
    public String getShareLink() {
        return shareLink;
    }

    /**
     * Gets the name of the place.
     *
     * @return The name of the place.
     */
    public String getName() {
        return name;
    }

    /**
     * Converts this place to Json.
     *
     * @return This place as a Json string, or null if it cannot be converted.
     */
    @Override
    public String toJSONString() {
        try {
            // Serialization is delegated to JsonSerializer. A JSONException is logged and turned
            // into a null result rather than rethrown.
            return JsonSerializer.placeToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here has a matching read, in the same position, in the Parcel constructor.
        // Adding a field means adding it at the same place in both.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.geometry);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.icon);
        // The decoded bitmap is parceled whole, so the receiving side does not decode the icon
        // again.
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.website);
        dest.writeString(this.shareLink);
        // Nullable numbers are written as a presence byte, 0 for null and 1 for present, followed
        // by the value only when present.
        if (this.latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.latitude);
        }
        if (this.longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.longitude);
        }
        if (this.capacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.capacity);
        }
        if (this.sortOrder == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.sortOrder);
        }
        if (this.accuracy == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.accuracy);
        }
        // Nullable booleans use one byte: 0 for null, 1 for true, 2 for false. The reader treats
        // any byte other than 0 or 1 as false.
        dest.writeByte((byte) (this.bookable == null ? 0 : this.bookable ? 1 : 2));
        dest.writeByte((byte) (this.visible == null ? 0 : this.visible ? 1 : 2));
        dest.writeByte((byte) (this.searchable == null ? 0 : this.searchable ? 1 : 2));
        dest.writeString(this.location);
        dest.writeString(this.entrance);
        dest.writeString(this.geoJson);
        dest.writeTypedList(this.universes);
        dest.writeTypedList(this.translations);
        dest.writeByte((byte) (this.published == null ? 0 : this.published ? 1 : 2));
        dest.writeString(this.placeType);
        // writeDouble unboxes the offsets. Both constructors always set them, one from primitives
        // and one from readDouble.
        dest.writeDouble(this.offsetX);
        dest.writeDouble(this.offsetY);
        dest.writeStringList(this.photos);
        dest.writeString(this.openingHours);
        dest.writeString(this.timezone);
        if (this.rank == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.rank);
        }
        dest.writeStringList(this.externalIds);
    }

    /**
     * Gets an image bitmap of the place.
     *
     * @return The image bitmap of the place.
     */
    public Bitmap getImage() {
        return image;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getGeoJson() {
        return geoJson;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public LatLngFloor getLocation() {
        if (location == null) {
            return null;
        }
        // Only the first two parts are parsed, and the place's accuracy is passed as the third
        // argument. For example, "48.8,,,,2.3,,,,1" becomes LatLngFloor(48.8, 2.3, accuracy), and
        // the floor part is not read.
        String[] split = location.split(",,,,");
        return new LatLngFloor(Double.parseDouble(split[0]), Double.parseDouble(split[1]), accuracy);
    }

    public Double getOffsetY() {
        return offsetY;
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    public Double getOffsetX() {
        return offsetX;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Gets the entry point of the place.
     *
     * @return The entry point of the place.
     */
    public LatLngFloor getEntrance() {
        if (entrance == null) {
            return null;
        }
        String[] split = entrance.split(",,,,");
        // Decodes the same way getLocation does.
        return new LatLngFloor(Double.parseDouble(split[0]), Double.parseDouble(split[1]), accuracy);
    }

    public Boolean getPublished() {
        return published;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public Geometry toGeometry() {
        try {
            // Unparseable geoJson gives null instead of an exception.
            return PellatroJsonParser.parseGeometry(geoJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    @Override
    public List<Universe> getItems() {
        // Exposes the place's universes as its list items.
        return universes;
    }

    public FloorDetails getFloor() {
        return floor;
    }

    /**
     * Creates a direction point referring to this place by its id.
     *
     * @return The direction point of this place.
     */
    @Override
    public DirectionPointWrapper toPointWrapper() {
        // The direction point carries only the place id, not its coordinates.
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setPlaceId(id);
        return builder.build();
    }

    @Override
    public Translation getTranslation(String language) {
        // An exact language match wins. Otherwise the first translation is returned, so with "en"
        // and "fr" a request for "de" gives "en". An empty list throws IndexOutOfBoundsException.
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(language)
            ) {
                return translation;
            }
        }
        return translations.get(0);
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them, using the same presence and
     * three-state byte conventions.
     */
    protected Place(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.geometry = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.icon = in.readString();
        this.image = in.readParcelable(Bitmap.class.getClassLoader());
        this.website = in.readString();
        this.shareLink = in.readString();

        if (in.readByte() == 0) {
            this.latitude = null;
        } else {
            this.latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.longitude = null;
        } else {
            this.longitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.capacity = null;
        } else {
            this.capacity = in.readInt();
        }
        if (in.readByte() == 0) {
            this.sortOrder = null;
        } else {
            this.sortOrder = in.readInt();
        }
        if (in.readByte() == 0) {
            this.accuracy = null;
        } else {
            this.accuracy = in.readDouble();
        }
        byte bookableTmp = in.readByte();
        // Byte 0 restores null, 1 restores true, and any other byte restores false.
        this.bookable = bookableTmp == 0 ? null : bookableTmp == 1;
        byte visibleTmp = in.readByte();
        this.visible = visibleTmp == 0 ? null : visibleTmp == 1;
        byte searchableTmp = in.readByte();
        this.searchable = searchableTmp == 0 ? null : searchableTmp == 1;
        this.location = in.readString();
        this.entrance = in.readString();
        this.geoJson = in.readString();
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.translations = in.createTypedArrayList(Translation.CREATOR);
        byte publishedTmp = in.readByte();
        this.published = publishedTmp == 0 ? null : publishedTmp == 1;
        this.placeType = in.readString();
        this.offsetX = in.readDouble();
        this.offsetY = in.readDouble();
        // readStringList fills an existing list, so a fresh list is created first. The same is
        // done for externalIds below.
        this.photos = new ArrayList<>();
        in.readStringList(this.photos);
        this.openingHours = in.readString();
        this.timezone = in.readString();
        if (in.readByte() == 0) {
            this.rank = null;
        } else {
            this.rank = in.readInt();
        }
        this.externalIds = new ArrayList<>();
        in.readStringList(this.externalIds);
    }

    /**
     * Android uses this factory to rebuild places and arrays of places from a Parcel.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
