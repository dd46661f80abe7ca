/*
 * Represents a named placelist: an id, name, alias, translations, item universes, place ids, icon,
 * search flag, venue id and its source JSON. It can be passed between Android components as a
 * Parcelable, written to JSON through JsonSerializer, and turned into a direction point that
 * carries only its id. Place ids are kept as one string joined with ",,,,", so the same text is
 * stored, parcelled and split again by getPlaceIds. Equality and hashing use the id alone.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placelist is a list of places.
 */

public class PlaceList implements PlaceListProvider, JsonConvertible, Parcelable {
    private String id;
    private String name;
    private String alias;
    private List<Translation> translations;
    private List<Universe> items;
    private String placeIds;
    private boolean isSearchable;
    private String icon;
    private String venueId;
    private JSONObject json;

    PlaceList(String id, String name, String alias, List<Translation> translations, List<Universe> items, List<String> placeIds, String icon, boolean isSearchable, String venueId, JSONObject json) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.translations = translations;
        this.items = items;
        // Joins the ids into one string, e.g. [p1, p2] becomes "p1,,,,p2"; an id containing ",,,,"
        // would later split into several, and [""] joins to "", which reads back as an empty list.
        this.placeIds = TextUtils.join(",,,,", placeIds);
        this.icon = icon;
        this.isSearchable = isSearchable;
        this.venueId = venueId;
        this.json = json;
    }
    /**
     * Get the placelist's alias
     * @return The placelist alias
     */
    public String getAlias() {
        return alias;
    }

    public List<String> getPlaceIds() {
        // Splits on the same ",,,," used when joining, e.g. "a,,,,b" gives [a, b], and "" gives [].
        return placeIds.isEmpty() ? Arrays.asList() : Arrays.asList(placeIds.split(",,,,"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVenueId() {
        return venueId;
    }

    /**
     * Two placelists with the same id are equal whatever their other fields, which matches
     * hashCode, since it also hashes only the id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PlaceList.class != o.getClass()) return false;
        PlaceList placeList = (PlaceList) o;
        return id.equals(placeList.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Returns null, after printing the stack trace, if JsonSerializer throws a JSONException.
     */
    @Override
    public String toJSONString() {
        try {
            return JsonSerializer.placelistToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "PlaceList{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", translations=" + translations +
                ", placeIds='" + placeIds + '\'' +
                ", icon='" + icon + '\'' +
                ", isSearchable=" + isSearchable +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly, since a
     * Parcel is read back by position.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(alias);
        out.writeTypedList(translations);
        out.writeTypedList(items);
        out.writeString(placeIds);
        out.writeByte((byte) (isSearchable ? 1 : 0));

        out.writeString(icon);
        out.writeString(venueId);
        // A null json is written as "{}" so the reading side always gets parseable text.
        if (json == null) {
            out.writeString("{}");
        } else {
            out.writeString(json.toString());
        }
    }

    @Override
    public Translation getTranslation(String alias) {
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(alias)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    public String getIcon() {
        return icon;
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    @Override
    public List<Universe> getItems() {
        return items;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Required by Parcelable so Android can rebuild PlaceList instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PlaceList> CREATOR = new Parcelable.Creator<PlaceList>() {
        public PlaceList createFromParcel(Parcel in) {
            return new PlaceList(in);
        }

        public PlaceList[] newArray(int size) {
            return new PlaceList[size];
        }
    };

    protected PlaceList(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.translations = in.createTypedArrayList(Translation.CREATOR);
        this.items = in.createTypedArrayList(Universe.CREATOR);
        this.placeIds = in.readString();
        this.isSearchable = in.readByte() != 0;
        this.icon = in.readString();
        this.venueId = in.readString();
        String jsonString = in.readString();
        // Starts from an empty object, so a JSONException while parsing leaves json empty instead
        // of null.
        this.json = new JSONObject();
        try {
            this.json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DirectionPointWrapper toPointWrapper() {
        // Only the placelist id is set; coordinates, floor, venue and place ids stay null.
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setPlaceListId(this.id);
        return builder.build();
    }
}
