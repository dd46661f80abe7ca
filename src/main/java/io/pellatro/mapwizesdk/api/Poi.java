/*
 * A named point: a LatLngFloor plus a name. It is written to parcels after the parent's fields,
 * serialized to JSON through JsonSerializer, and turned into a DirectionPointWrapper.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

public class Poi extends LatLngFloor implements Parcelable {
    String name;

    protected Poi(Parcel in) {
        // The parent reads its part first, matching writeToParcel, which writes the parent's
        // fields before name.
        super(in);
        name = in.readString();
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public String toJSONString() {
        try {
            // On JSONException the stack trace is printed and null is returned, so callers must
            // handle a null string.
            return JsonSerializer.latLngFloorInVenueToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }

    @Override
    public DirectionPointWrapper toPointWrapper() {
        // Latitude, longitude and floor are copied from this point into the builder.
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setLatitude(this.getLatitude());
        builder.setLongitude(this.getLongitude());
        builder.setFloor(this.getFloor());
        builder.setVenueId(this.getName());
        return builder.build();
    }
}
