package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a venue of Pellatro.
 * <p>A venue references its accessible universes.
 */
public class Venue implements PlaceListProvider, Parcelable {
    /**
     * Supported languages and position are stored as single strings joined by ",,,,", so each one travels through
     * a Parcel as one string.
     */
    private String id;
    private String name;
    private String alias;
    private String organizationId;
    private String supportedLanguages;
    private String defaultLanguage;
    private String iconUrl;
    private String imageData;
    private Bitmap decodedImage;
    private String position;
    private Double defaultZoom;
    private Double defaultBearing;
    private Double defaultFloor;
    private Double defaultPitch;
    private LatLng defaultCenter;
    private String description;
    private List<Universe> universes;
    private List<String> types;
    private List<Translation> localizedTitles;
    private Boolean isPublished;
    private Boolean isSearchable;
    private JSONObject metadata;

    Venue(String id, String name, String alias, String organizationId, String defaultLanguage,
          List<String> supportedLanguages, String iconUrl, String imageData, LatLngFloor position, LatLng defaultCenter, Double defaultZoom, String description,
          List<Universe> universes, List<Translation> localizedTitles, Boolean isPublished,
          Boolean isSearchable, Date updatedAt, JSONObject requiredOptions, JSONObject metadata, Double defaultFloor, Double defaultBearing,
          Double defaultPitch, List<String> types) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.organizationId = organizationId;
        this.defaultLanguage = defaultLanguage;
        // The language list must be non-null. For example, ["a","b"] becomes "a,,,,b". A language that
        // itself contains ",,,," reads back as several languages.
        this.supportedLanguages = TextUtils.join(",,,,", supportedLanguages);
        this.iconUrl = iconUrl;
        this.imageData = imageData;
        if (imageData != null) {
            // Decodes the text after the "base64," marker. If the marker is absent, indexOf
            // returns -1 and decoding starts at index 6. decodeByteArray returns null when the
            // bytes are not an image.
            byte[] decodedString = Base64.decode(imageData.substring(imageData.indexOf("base64,") + 7), Base64.DEFAULT);
            decodedImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        if (position != null) {
            // For example, "48.8,,,,2.3,,,,1.0". A null floor is written as "null", and
            // getPosition maps that back to null.
            this.position = position.getLatitude() + ",,,," + position.getLongitude() + ",,,," + position.getFloor();
        }

        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.description = description;
        this.localizedTitles = localizedTitles;
        this.universes = universes;
        this.isPublished = isPublished;
        this.isSearchable = isSearchable;
        this.metadata = metadata;
        this.defaultBearing = defaultBearing;
        this.defaultFloor = defaultFloor;
        this.defaultPitch = defaultPitch;
        this.types = types;
    }

    /**
     * Get the venue's default language
     *
     * @return The language code.
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Get the venue description in GeoJSON
     *
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the languages the venue supports.
     *
     * @return The list of language codes.
     */
    public List<String> getSupportedLanguages() {
        // An empty language list reads back as a list holding one empty string, because "".split
        // returns [""].
        return Arrays.asList(supportedLanguages.split(",,,,"));
    }

    /**
     * Get the venue icon URL.
     *
     * @return The icon URL.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Get the venue id.
     *
     * @return The venue id.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the venue name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the venue alias.
     *
     * @return The alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Every read must follow the exact order and encoding used in writeToParcel. One change on
     * only one side shifts every later field.
     */
    protected Venue(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.organizationId = in.readString();
        this.defaultLanguage = in.readString();
        this.supportedLanguages = in.readString();
        this.iconUrl = in.readString();
        this.imageData = in.readString();
        this.decodedImage = in.readParcelable(Bitmap.class.getClassLoader());
        this.position = in.readString();
        this.defaultCenter = in.readParcelable(LatLng.class.getClassLoader());
        // Zoom is preceded by a presence byte: 0 means null, and 1 means a double follows.
        byte tmpDefaultZoom = in.readByte();
        this.defaultZoom = tmpDefaultZoom == 0 ? null : in.readDouble();
        this.description = in.readString();
        this.localizedTitles = in.createTypedArrayList(Translation.CREATOR);
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        byte tmpIsPublished = in.readByte();
        // The byte means 0 for null, 1 for true and 2 for false.
        this.isPublished = tmpIsPublished == 0 ? null : tmpIsPublished == 1;
        byte tmpIsSearchable = in.readByte();
        this.isSearchable = tmpIsSearchable == 0 ? null : tmpIsSearchable == 1;
        // Bearing, floor and pitch have no presence byte, so they are always read as plain
        // doubles.
        this.defaultBearing = in.readDouble();
        this.defaultFloor = in.readDouble();
        this.defaultPitch = in.readDouble();
        this.types = new ArrayList<>();
        in.readStringList(this.types);
        // The metadata travels as its JSON text, null when the venue has none.
        String tmpMetadata = in.readString();
        try {
            this.metadata = tmpMetadata == null ? null : new JSONObject(tmpMetadata);
        } catch (JSONException e) {
            this.metadata = null;
        }
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.organizationId);
        dest.writeString(this.defaultLanguage);
        dest.writeString(this.supportedLanguages);
        dest.writeString(this.iconUrl);
        dest.writeString(this.imageData);
        // The decoded bitmap is sent alongside imageData, so the receiver does not have to decode
        // it again.
        dest.writeParcelable(decodedImage, flags);
        dest.writeString(this.position);
        dest.writeParcelable(this.defaultCenter, flags);
        if (this.defaultZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.defaultZoom);
        }
        dest.writeString(this.description);
        dest.writeTypedList(this.localizedTitles);
        dest.writeTypedList(this.universes);
        // Encoded as 0 for null, 1 for true and 2 for false, matching the reads in Venue(Parcel).
        dest.writeByte((byte) (this.isPublished == null ? 0 : this.isPublished ? 1 : 2));
        dest.writeByte((byte) (this.isSearchable == null ? 0 : this.isSearchable ? 1 : 2));
        // These unbox directly, so bearing, floor and pitch must be non-null when the venue is
        // parcelled.
        dest.writeDouble(this.defaultBearing);
        dest.writeDouble(this.defaultFloor);
        dest.writeDouble(this.defaultPitch);
        dest.writeStringList(this.types);
        dest.writeString(this.metadata == null ? null : this.metadata.toString());
    }

    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * Parses the stored string into a new LatLngFloor on each call. It returns null when the venue
     * has no position.
     */
    public LatLngFloor getPosition() {
        if (position == null) {
            return null;
        }
        String[] arrayPos = position.split(",,,,");
        Double floor = null;
        // "null" is the marker written for a missing floor.
        if (!arrayPos[2].equals("null")) {
            floor = Double.parseDouble(arrayPos[2]);
        }
        return new LatLngFloor(Double.parseDouble(arrayPos[0]), Double.parseDouble(arrayPos[1]), floor);
    }

    public Double getDefaultFloor() {
        return defaultFloor;
    }

    public String getImageData() {
        return imageData;
    }

    public List<Translation> getLocalizedTitles() {
        return localizedTitles;
    }

    public List<String> getTypes() {
        return types;
    }

    public Double getDefaultPitch() {
        return defaultPitch;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    /**
     * Get the translation for a given language.
     *
     * @param language The language.
     * @return The translation if available, otherwise return the first translation.
     */
    @Override
    public Translation getTranslation(String language) {
        // Languages must match exactly. If none matches, the first translation is returned, so an
        // empty list makes get(0) throw.
        for (Translation localizedTitle : localizedTitles) {
            if (localizedTitle.getLanguage().equals(language)) {
                return localizedTitle;
            }
        }
        return localizedTitles.get(0);
    }

    /**
     * Get the list of the accessible universes of the venue.
     *
     * @return The list of universes.
     */
    @Override
    public List<Universe> getItems() {
        // Returns the list held by the venue, not a copy.
        return universes;
    }


    public LatLng getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultBearing() {
        return defaultBearing;
    }

    public JSONObject getMetadata() {
        return metadata;
    }
}
