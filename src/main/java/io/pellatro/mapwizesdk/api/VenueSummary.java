/*
 * Summarises a venue or place for lists and start cameras, and survives Android parcelling. The
 * full constructor flattens tags and address into delimited strings and decodes the embedded image
 * once. writeToParcel and the Parcel constructor then carry every field in one fixed order,
 * including the decoded bitmap. getTranslation picks the texts shown for a language, and getItems
 * exposes the photos to PlaceListProvider callers.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Parcelable venue summary, with an image decoded from base64 data and translations.
 */

public class VenueSummary implements PlaceListProvider, Parcelable {
    private String name;
    private String code;
    private String type;
    private String category;
    private String tags;
    private String url;
    /**
     * The raw data text that image was decoded from. It is parcelled as well as the bitmap.
     */
    private String imageData;
    /**
     * Null when imageData is null or its bytes do not form an image.
     */
    private Bitmap image;
    /**
     * Null when the constructor got no address.
     */
    private String addressInfo;
    /**
     * Filled from the constructor's universes argument and returned by getItems.
     */
    private List<Universe> photos;
    private LatLng position;
    private Double floor;
    private String parentId;
    private List<Translation> translations;
    private Double distance;
    private Double ratio;
    private Double score;
    private List<String> keywords;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one must be
     * mirrored in the other, or later fields are read from the wrong positions.
     */
    protected VenueSummary(Parcel in) {
        name = in.readString();
        code = in.readString();
        type = in.readString();
        category = in.readString();
        tags = in.readString();
        url = in.readString();
        imageData = in.readString();
        // readParcelable gives back null when null was written, so a summary without an image
        // survives the round trip.
        image = in.readParcelable(Bitmap.class.getClassLoader());
        addressInfo = in.readString();
        position = in.readParcelable(LatLng.class.getClassLoader());
        // A flag byte comes before floor: 0 means null, otherwise a double follows.
        if (in.readByte() == 0) {
            floor = null;
        } else {
            floor = in.readDouble();
        }
        parentId = in.readString();
        // Each list is rebuilt through its element type's CREATOR, in the same order writeToParcel
        // wrote them.
        translations = in.createTypedArrayList(Translation.CREATOR);
        photos = in.createTypedArrayList(Universe.CREATOR);
        // These are read as primitives, so they always come back non-null.
        distance = in.readDouble();
        ratio = in.readDouble();
        score = in.readDouble();
        // readStringList fills an existing list, so one is created first.
        keywords = new ArrayList<>();
        in.readStringList(keywords);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<VenueSummary> CREATOR = new Creator<VenueSummary>() {
        @Override
        public VenueSummary createFromParcel(Parcel in) {
            return new VenueSummary(in);
        }

        @Override
        public VenueSummary[] newArray(int size) {
            return new VenueSummary[size];
        }
    };

    /**
     * Returns the first translation whose language equals lang, else the first in the list. An
     * empty list throws IndexOutOfBoundsException.
     */
    @Override
    public Translation getTranslation(String lang) {
        for (Translation translation: translations) {
            // A translation whose language is null throws NullPointerException here.
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    /**
     * Tags and addressInfo are flattened into ",,,,"-separated strings so they can be parcelled as
     * plain strings.
     */
    VenueSummary(String name, String code, String type, String category, List<String> tags, String url, String imageData, LatLngFloor addressInfo, LatLng position, Double floor, String parentId, List<Universe> universes, List<Translation> translations, JSONObject localization, JSONObject occupation, Double ratio, Double distance, Double score, List<String> keywords) {
        this.name = name;
        this.code = code;
        this.type = type;
        this.category = category;
        // ["a","b"] becomes "a,,,,b"; tags must not be null.
        this.tags = TextUtils.join(",,,,", tags);
        this.url = url;
        this.imageData = imageData;
        if (imageData != null) {
            // Decodes only the text after "base64,". For "data:image/png;base64,..." indexOf gives
            // 15, so decoding starts at 22. BitmapFactory returns null if the bytes are not an
            // image.
            String base64Image = imageData.substring(imageData.indexOf("base64,") + 7);
            // Base64.DEFAULT accepts line breaks in the text. Malformed base64 makes decode throw
            // IllegalArgumentException.
            byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        if (addressInfo != null) {
            // Latitude 48.1, longitude 2.3 and floor 1.0 give "48.1,,,,2.3,,,,1.0"; a null floor
            // is written as "null".
            this.addressInfo = addressInfo.getLatitude()  + ",,,," + addressInfo.getLongitude() + ",,,," + addressInfo.getFloor();
        }
        // Like the other lists, it is kept as passed, without a copy.
        this.photos = universes;
        this.position = position;
        this.floor = floor;
        this.parentId = parentId;
        this.translations = translations;
        this.distance = distance;
        this.ratio = ratio;
        this.score = score;
        this.keywords = keywords;
    }

    public Double getScore() {
        return score;
    }

    public Double getFloor() {
        return floor;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(code);
        parcel.writeString(type);
        parcel.writeString(category);
        parcel.writeString(tags);
        parcel.writeString(url);
        parcel.writeString(imageData);
        // The decoded bitmap travels in the parcel, so the receiver gets the image without
        // decoding imageData again.
        parcel.writeParcelable(image, i);
        parcel.writeString(addressInfo);
        parcel.writeParcelable(position, i);
        // Writes 0 for a null floor, else 1 and the value, matching the flag the constructor
        // reads.
        if (floor == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(floor);
        }
        parcel.writeString(parentId);
        // writeTypedList writes each element through its own writeToParcel, which the constructor
        // reads back with the matching CREATOR.
        parcel.writeTypedList(translations);
        parcel.writeTypedList(photos);
        parcel.writeDouble(distance);
        parcel.writeDouble(ratio);
        parcel.writeDouble(score);
        // Read back with readStringList into the new list the constructor creates.
        parcel.writeStringList(keywords);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public List<Universe> getItems() {
        // Returns the stored list itself, not a copy.
        return photos;
    }

    public LatLng getPosition() {
        return position;
    }

    public Double getDistance() {
        return distance;
    }
}
