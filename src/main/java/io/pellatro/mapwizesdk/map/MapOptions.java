package io.pellatro.mapwizesdk.map;

import android.os.Parcel;
import android.os.Parcelable;

import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.Place;

import java.util.Arrays;
import java.util.List;

/**
 * Options used to initialize the map.
 *
 */
public class MapOptions implements Parcelable {

    private Double floor;
    private String language;
    private String universeId;
    private List<String> restrictContentToVenueIds;
    private String restrictContentToOrganizationId;
    private String centerOnPlaceId;
    private String centerOnVenueId;
    private boolean floorControlEnabled;
    private String color;

    /**
     * Returns the default floor to apply on this map.
     *
     * @return Return the default floor to apply on this map
     */
    public Double getFloor() {
        return floor;
    }

    /**
     * Returns the default centerOnVenueId to apply on this map.
     *
     * @return Return the default centerOnVenueId to apply on this map
     */
    public String getCenterOnVenueId() {
        return centerOnVenueId;
    }

    /**
     * Returns the default language to apply on this map.
     *
     * @return Return the default language to apply on this map
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Returns the default color to apply on this map.
     *
     * @return Return the default color to apply on this map
     */
    public String getColor() {
        return color;
    }

    /**
     * Returns the default organization id to apply on this map.
     *
     * @return Return the default organization id to apply on this map
     */
    public String getRestrictContentToOrganizationId() {
        return restrictContentToOrganizationId;
    }

    /**
     * Returns the default universe id to apply on this map.
     *
     * @return Return the default universe id to apply on this map
     */
    public String getUniverseId() {
        return universeId;
    }

    @Override
    public String toString() {
        return "MapOptions{" +
                "floor=" + floor +
                ", language='" + language + '\'' +
                ", universeId='" + universeId + '\'' +
                ", centerOnVenueId='" + centerOnVenueId + '\'' +
                ", centerOnPlaceId='" + centerOnPlaceId + '\'' +
                ", restrictContentToVenueIds=" + restrictContentToVenueIds +
                ", restrictContentToOrganizationId='" + restrictContentToOrganizationId + '\'' +
                '}';
    }

    /**
     * Returns the default list of venue id to restrict the search.
     *
     * @return Return the default list of venue id to restrict the search
     */
    public List<String> getRestrictContentToVenueIds() {
        return restrictContentToVenueIds;
    }

    /**
     * A builder class to construct the MapOptions object.
     */
    public static class Builder {
        private Double floor;
        private String language;
        private String universeId;
        private List<String> restrictContentToVenueIds;
        private String restrictContentToOrganizationId;
        private String centerOnPlaceId;
        private String centerOnVenueId;
        /**
         * floorControlEnabled defaults to true and color to null. A null color is later replaced
         * by the resource colour in MapOptionsResolver.
         */
        private boolean floorControlEnabled = true;
        private String color = null;

        /**
         * Sets the default floor to apply on this map.
         *
         * @param floor The default floor to apply on this map
         * @return this object
         */
        public Builder setFloor(Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * Sets the default language to apply on this map.
         *
         * @param language The default language to apply on this map
         * @return this object
         */
        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Sets the default universe id to apply on this map.
         *
         * @param universe The default universe id to apply on this map
         * @return A MapOptions Builder
         */
        public Builder setUniverseId(Universe universe) {
            // Only the id is kept, and universe must not be null.
            this.universeId = universe.getId();
            return this;
        }

        /**
         * Sets the default place to apply on this map.
         *
         * @param centerOnPlace The default place to apply on this map
         * @return A MapOptions Builder
         */
        public Builder setCenterOnPlaceId(Place centerOnPlace) {
            this.centerOnPlaceId = centerOnPlace.getId();
            return this;
        }

        /**
         * Sets the default venue to apply on this map.
         *
         * @param centerOnVenue The default venue to apply on this map
         * @return A MapOptions Builder
         */
        public Builder setCenterOnVenueId(Venue centerOnVenue) {
            this.centerOnVenueId = centerOnVenue.getId();
            return this;
        }

        /**
         * Builds a MapOptions object.
         *
         * @return a new MapOptions object
         */
        public MapOptions build() {
            return new MapOptions(this);
        }

    }

    private MapOptions(Builder builder) {
        this.floor = builder.floor;
        this.language = builder.language;
        this.universeId = builder.universeId;
        // The list reference is shared with the builder, not copied.
        this.restrictContentToVenueIds = builder.restrictContentToVenueIds;
        this.restrictContentToOrganizationId = builder.restrictContentToOrganizationId;
        this.centerOnPlaceId = builder.centerOnPlaceId;
        this.centerOnVenueId = builder.centerOnVenueId;
        this.floorControlEnabled = builder.floorControlEnabled;
        this.color = builder.color;
    }

    /**
     * Returns the default centerOnPlaceId to apply on this map.
     *
     * @return Return the default centerOnPlaceId to apply on this map
     */
    public String getCenterOnPlaceId() {
        return centerOnPlaceId;
    }

    public boolean isFloorControlEnabled() {
        return floorControlEnabled;
    }

    // Encodes the list as a single string so that it can be written to a Parcel.
    private String encodeList(List<String> list) {
        // Null and empty lists both encode to the "no_content" sentinel, so both decode back to
        // null.
        if ( null == list || list.size() == 0 ) {
            return "no_content";
        }
        StringBuilder builder = new StringBuilder();
        for (String str : list) {
            // The separator follows every element, e.g. [a, b] becomes "a,,,,b,,,,". An id
            // containing ",,,," would split apart on decode.
            builder.append(str).append(",,,,");
        }
        return builder.toString();
    }
    private List<String> decodeList(String list) {
        if ("no_content".equals(list) || null == list) {
            return null;
        }
        // split drops trailing empty strings, so "a,,,,b,,,," yields [a, b]. Arrays.asList returns
        // a fixed-size list, so add or remove throws.
        return Arrays.asList(list.split(",,,,"));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    private MapOptions(Parcel in) {
        this.floor = in.readDouble();
        this.language = in.readString();
        this.centerOnVenueId = in.readString();
        this.centerOnPlaceId = in.readString();
        this.restrictContentToVenueIds = decodeList(in.readString());
        this.restrictContentToOrganizationId = in.readString();
        this.universeId = in.readString();
        this.floorControlEnabled = in.readInt() != 0;
        this.color = in.readString();
        // floor is boxed from readDouble here, so it is never null. Double.MIN_VALUE, the smallest
        // positive double, is the null sentinel, so a real floor of that value also reads back as
        // null.
        if (floor.equals(Double.MIN_VALUE)) {
            floor = null;
        }
        // A genuine string equal to "no_content" also comes back as null.
        if ("no_content".equals(language)) {
            language = null;
        }
        if ("no_content".equals(restrictContentToOrganizationId)) {
            restrictContentToOrganizationId = null;
        }
        if ("no_content".equals(universeId)) {
            universeId = null;
        }
        if ("no_content".equals(centerOnVenueId)) {
            centerOnVenueId = null;
        }
        if ("no_content".equals(centerOnPlaceId)) {
            centerOnPlaceId = null;
        }
        if ("no_content".equals(color)) {
            color = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nulls are written as sentinels that the Parcel constructor maps back to null. The write
     * order here must match the read order there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (floor != null) {
            dest.writeDouble(floor);
        } else {
            dest.writeDouble(Double.MIN_VALUE);
        }
        if (language != null) {
            dest.writeString(language);
        } else {
            dest.writeString("no_content");
        }
        if (centerOnVenueId != null) {
            dest.writeString(centerOnVenueId);
        } else {
            dest.writeString("no_content");
        }
        if (centerOnPlaceId != null) {
            dest.writeString(centerOnPlaceId);
        } else {
            dest.writeString("no_content");
        }
        dest.writeString(encodeList(restrictContentToVenueIds));
        if (restrictContentToOrganizationId != null) {
            dest.writeString(restrictContentToOrganizationId);
        } else {
            dest.writeString("no_content");
        }
        if (universeId != null) {
            dest.writeString(universeId);
        } else {
            dest.writeString("no_content");
        }
        // The boolean travels as an int. Any non-zero value reads back as true.
        dest.writeInt(floorControlEnabled ? 1 : 0);
        if (color != null) {
            dest.writeString(color);
        } else {
            dest.writeString("no_content");
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MapOptions> CREATOR = new Parcelable.Creator<MapOptions>() {
        @Override
        public MapOptions createFromParcel(Parcel in) {
            return new MapOptions(in);
        }

        @Override
        public MapOptions[] newArray(int size) {
            return new MapOptions[size];
        }
    };
}
