package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * This class represents an universe of Pellatro.
 */
public class Universe implements Parcelable {
    private String id;
    private String name;

    Universe(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Get the universe id.
     *
     * @return The id.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the universe name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Test {@link this} equality with another Universe
     *
     * @param o The other Universe.
     * @return {@code true} if the {@link this} is equal to the {@link o}, {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain Universe.
        if (o == null || Universe.class != o.getClass()) return false;
        Universe universe = (Universe) o;
        // Equality uses the id only. Two universes with the same id and different names are equal.
        return Objects.equals(id, universe.id);
    }

    /**
     * Generate a hashcode for the Universe.
     *
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        // Hashes only the id, to stay consistent with equals. A null id is allowed.
        return Objects.hash(id);
    }

    /**
     * Representation of the Universe in string.
     *
     * @return The string representation.
     */
    @Override
    public String toString() {
        return "Universe{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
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
        // The write order must match the read order in Universe(Parcel): id, then name. If the two
        // differ, the fields come back swapped.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected Universe(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Universe> CREATOR = new Parcelable.Creator<Universe>() {
        @Override
        public Universe createFromParcel(Parcel source) {
            return new Universe(source);
        }

        @Override
        public Universe[] newArray(int size) {
            return new Universe[size];
        }
    };
}
