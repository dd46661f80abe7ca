/*
 * Extends a Mapbox LatLng with an optional floor, kept as a nullable Double, and carries that
 * floor through JSON, Parcel round trips, toString and conversion to a direction point. The Parcel
 * constructor reads back exactly what writeToParcel writes, so the two must change together.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;

/**
 * Convenience class that holds a position with a floor information.
 */

public class LatLngFloor extends LatLng implements JsonConvertible, Parcelable {

    /**
     * Leaves floor null, so the position has no floor until one is set through another
     * constructor.
     */
    public LatLngFloor() {
    }

    public Double getFloor() {
        return floor;
    }

    @Override
    public String toJSONString() {
        // Returns null instead of throwing when serialization fails, so callers must handle a null
        // string.
        try {
            return JsonSerializer.latLngFloorToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "LatLngFloor{" +
                "latitude=" + super.getLatitude() +
                ", longitude=" + super.getLongitude() +
                ", floor=" + floor +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // A presence byte goes before the floor because a null Double cannot be written as a
        // double: floor 2.0 writes byte 1 then 2.0, while null writes only byte 0.
        if (floor == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeDouble(floor);
        }
    }

    public LatLngFloor(LatLng latLng) {
        super(latLng);
        floor = null;
    }

    @Override
    public DirectionPointWrapper toPointWrapper() {
        DirectionPointWrapper.DirectionPointWrapperBuilder directionPointWrapperBuilder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        directionPointWrapperBuilder.setLatitude(getLatitude());
        directionPointWrapperBuilder.setLongitude(getLongitude());
        // The floor is handed to the builder as it is, which may be null.
        directionPointWrapperBuilder.setFloor(getFloor());
        return directionPointWrapperBuilder.build();
    }

    public LatLngFloor(LatLng latLng, Double floor) {
        super(latLng);
        this.floor = floor;
    }

    public LatLngFloor(double latitude, double longitude, Double floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    protected LatLngFloor(Parcel in) {
        super(in);
        // Reads the presence byte that writeToParcel wrote after the LatLng fields, so 0 means no
        // floor follows.
        if (in.readByte() == 0) {
            floor = null;
        } else {
            floor = in.readDouble();
        }
    }

    /**
     * Parcelable needs this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<LatLngFloor> CREATOR = new Creator<LatLngFloor>() {
        @Override
        public LatLngFloor createFromParcel(Parcel in) {
            return new LatLngFloor(in);
        }

        @Override
        public LatLngFloor[] newArray(int size) {
            return new LatLngFloor[size];
        }
    };

    private Double floor;
}
