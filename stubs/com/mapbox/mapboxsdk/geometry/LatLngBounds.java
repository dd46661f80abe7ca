// Stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds of the Mapbox Maps SDK for Android (a
// renderer that is not rebuilt here). A parcelable north/east/south/west box: bounds of points,
// corners, centre, intersection. Boxes that cross the antimeridian are not handled.
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds implements Parcelable {

    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    LatLngBounds(double north, double east, double south, double west) {
        this.latitudeNorth = north;
        this.longitudeEast = east;
        this.latitudeSouth = south;
        this.longitudeWest = west;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public LatLng getNorthEast() {
        return new LatLng(latitudeNorth, longitudeEast);
    }

    public LatLng getSouthWest() {
        return new LatLng(latitudeSouth, longitudeWest);
    }

    public LatLng getNorthWest() {
        return new LatLng(latitudeNorth, longitudeWest);
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    /** The overlap of the two boxes, or null when they are disjoint. */
    public LatLngBounds intersect(LatLngBounds box) {
        double north = Math.min(latitudeNorth, box.latitudeNorth);
        double south = Math.max(latitudeSouth, box.latitudeSouth);
        double east = Math.min(longitudeEast, box.longitudeEast);
        double west = Math.max(longitudeWest, box.longitudeWest);
        if (north < south || east < west) {
            return null;
        }
        return new LatLngBounds(north, east, south, west);
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng latLng) {
            points.add(latLng);
            return this;
        }

        public Builder includes(List<? extends LatLng> latLngs) {
            points.addAll(latLngs);
            return this;
        }

        /** The smallest box holding every included point; at least one point is needed. */
        public LatLngBounds build() {
            // This stub builds from a single point, giving a box of zero size (one point at 10, 20
            // gives N 10, S 10, E 20, W 20). The SDK throws InvalidLatLngBoundsException when
            // fewer than two points were included.
            if (points.isEmpty()) {
                throw new IllegalStateException("Cannot create a LatLngBounds from no points");
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng p : points) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitudeNorth);
        out.writeDouble(longitudeEast);
        out.writeDouble(latitudeSouth);
        out.writeDouble(longitudeWest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds b = (LatLngBounds) o;
        return latitudeNorth == b.latitudeNorth && longitudeEast == b.longitudeEast
                && latitudeSouth == b.latitudeSouth && longitudeWest == b.longitudeWest;
    }

    @Override
    public int hashCode() {
        return getNorthEast().hashCode() * 31 + getSouthWest().hashCode();
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }
}
