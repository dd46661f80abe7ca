/*
 * Describes a travel mode (id, display name, average speed and type) that can be passed between
 * Android components as a Parcelable. The icon resource id is not supplied by callers. It is
 * looked up once from a static type-to-drawable table when a mode is built from its fields, and
 * carried through the parcel as-is. Two modes with the same id are equal whatever their other
 * fields hold.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import io.pellatro.mapwizesdk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class definition for route directions.
 *
 * <p>
 * DirectionMode defines the nature of a route.
 * A route can be made by foot (walk, run, etc.), or by vehicule (car, bus, boat, etc.)
 * </p>
 */
@SuppressWarnings("unused")
public class DirectionMode implements Parcelable {
    private String id;
    private String name;
    private double averageSpeed;
    private String type;
    /**
     * Null when the type has no entry in modeDrawables. Otherwise it is the matching R.drawable
     * id.
     */
    private Integer drawableId;
    /**
     * Built once per class load and wrapped unmodifiable. Keys are matched exactly, so "WALK" maps
     * to mwz_mode_walk while "walk" or a null type yields null.
     */
    private static final Map<String, Integer> modeDrawables = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put("WALK", R.drawable.mwz_mode_walk);
        put("RUN", R.drawable.mwz_mode_run);
        put("ACCESSIBLE", R.drawable.mwz_mode_accessible);
        put("BIKE", R.drawable.mwz_mode_bike);
        put("BOAT", R.drawable.mwz_mode_boat);
        put("BUS", R.drawable.mwz_mode_bus);
        put("CAR", R.drawable.mwz_mode_car);
        put("RAILWAY", R.drawable.mwz_mode_railway);
        put("SUBWAY", R.drawable.mwz_mode_subway);
        put("TRANSIT", R.drawable.mwz_mode_transit);
        put("PLANE", R.drawable.mwz_mode_plane);
        put("TRUCK", R.drawable.mwz_mode_truck);
        put("TROLLEY", R.drawable.mwz_mode_trolley_2);
        put("STROLLER", R.drawable.mwz_mode_stroller);
        put("SUN", R.drawable.mwz_mode_sun);
        put("RAIN", R.drawable.mwz_mode_rain);
        put("SNOW", R.drawable.mwz_mode_snow);
        put("BADGE", R.drawable.mwz_mode_badge);
        put("HELMET", R.drawable.mwz_mode_safety_helmet);
        put("HELICOPTER", R.drawable.mwz_mode_helicopter);
    }});

    DirectionMode(String id, String name, double avgSpeed, String type) {
        this.id = id;
        this.name = name;
        this.averageSpeed = avgSpeed;
        this.type = type;
        // Derived here only. The parcel constructor restores the stored value instead of looking
        // it up again.
        drawableId = modeDrawables.get(type);
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        // Equality is by id only, as is hashCode, and id must be non-null or this throws.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectionMode that = (DirectionMode) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal modes share a hash code in sets and
        // map keys.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "DirectionMode{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", averageSpeed=" + averageSpeed +
                ", type='" + type + '\'' +
                ", drawableId=" + drawableId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field, or
        // values shift into the wrong fields.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeDouble(this.averageSpeed);
        dest.writeString(this.type);
        // A presence byte of 0 or 1 comes before the optional int, because Parcel cannot write a
        // null Integer directly.
        if (this.drawableId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.drawableId);
        }
    }

    public Integer getDrawableId() {
        return drawableId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected DirectionMode(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.averageSpeed = in.readDouble();
        this.type = in.readString();
        if (in.readByte() == 0) {
            this.drawableId = null;
        } else {
            this.drawableId = in.readInt();
        }
    }

    /**
     * Android uses this factory to rebuild modes and arrays of modes from a Parcel.
     */
    public static final Creator<DirectionMode> CREATOR = new Creator<DirectionMode>() {
        @Override
        public DirectionMode createFromParcel(Parcel in) {
            return new DirectionMode(in);
        }

        @Override
        public DirectionMode[] newArray(int size) {
            return new DirectionMode[size];
        }
    };
}
