/*
 * Holds one map layer's identifiers, floor, tile URL template, source, zoom range, bounds, opacity
 * range and universes, and carries them across Android Parcel boundaries. Instances are built
 * inside the package from parsed data and read through getters. Only style can change after
 * construction. writeToParcel and the Parcel constructor form a single format, so the field order
 * must stay identical on both sides.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;
import java.util.Map;

public class Layer2 implements Parcelable {
    private String layerId;
    private String layerName;
    private Double floor;
    private String type;
    private String tilesUrlTemplate;
    private String sourceId;
    private String sourceUrl;
    private String venueId;
    private String universeId;
    private Integer tilesMaxZoom;
    private Integer tilesMinZoom;
    private Integer defaultZoom;
    private List<Universe> universes;
    private Map<Integer, String> labels;
    private String group;
    private StyleSheet style;
    private LatLngBounds bounds;
    private Float minOpacity;
    private Float maxOpacity;

    /**
     * The argument order differs from both the field order and the parcel order. Many arguments
     * share the type String, so a misplaced argument still compiles and quietly lands in the wrong
     * field.
     */
    Layer2(String layerId, String layerName, Double floor, String type, String tilesUrlTemplate, String sourceId, Map<Integer, String> labels, String venueId, Integer defaultZoom, Integer tilesMaxZoom, List<Universe> universes, String group, String sourceUrl,Integer tilesMinZoom, String universeId, LatLngBounds bounds, Float minOpacity, Float maxOpacity) {
        this.layerId = layerId;
        this.layerName = layerName;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.sourceId = sourceId;
        this.labels = labels;
        this.venueId = venueId;
        this.defaultZoom = defaultZoom;
        this.tilesMaxZoom = tilesMaxZoom;
        this.universes = universes;
        this.group = group;
        this.sourceUrl = sourceUrl;
        this.tilesMinZoom= tilesMinZoom;
        this.universeId = universeId;
        this.bounds = bounds;
        this.minOpacity = minOpacity;
        this.maxOpacity = maxOpacity;
    }

    /**
     * Package-private, and the stored map itself is returned, so callers share it with this layer.
     */
    Map<Integer, String> getLabels() {
        return labels;
    }

    public String getLayerId() {
        return layerId;
    }
    public String getSourceUrl() {return sourceUrl;}
    public String getTilesUrlTemplate() {return tilesUrlTemplate;}
    public LatLngBounds getBounds() {return bounds;}
    public String getType() {return type;}

    @Override
    public String toString() {
        // The text leaves out sourceId, labels, group, bounds, opacity and the minimum zoom.
        // Universes print through the list's own toString, or as "null" when the list is absent.
        return "Layer{" +
                "id='" + layerId + '\'' +
                ", name='" + layerName + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", universes=" + getUniverses() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.layerId);
        dest.writeString(this.layerName);
        // Each nullable boxed number is preceded by a presence byte: 0 means null and nothing
        // follows, 1 means the value follows. For example, a floor of 2.0 writes byte 1 and then
        // the double 2.0, while a null floor writes only byte 0.
        if (this.floor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.floor);
        }
        dest.writeString(this.type);
        dest.writeString(this.tilesUrlTemplate);
        dest.writeString(this.sourceId);
        dest.writeString(this.venueId);
        if (this.tilesMaxZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tilesMaxZoom);
        }
        // A null list is written as a marker, and createTypedArrayList with Universe.CREATOR gives
        // it back as null on the reading side.
        dest.writeTypedList(this.universes);
        dest.writeString(this.group);
        dest.writeString(this.sourceUrl);
        if (this.tilesMinZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tilesMinZoom);
        }
        dest.writeString(this.universeId);
        // writeParcelable records the object's class name, which is why the reader passes
        // LatLngBounds' class loader to resolve it.
        dest.writeParcelable(this.bounds, flags);
        if (this.minOpacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(this.minOpacity);
        }
        if (this.maxOpacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(this.maxOpacity);
        }
    }

    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    public Integer getDefaultZoom() {
        // A missing default zoom falls back to 15. labels, defaultZoom and style are not part of
        // the parcel format, so a layer rebuilt from a parcel reports 15 here and has a null
        // style.
        return defaultZoom != null ? defaultZoom : 15;
    }

    public List<Universe> getUniverses() {
        return universes;
    }
    public Float getMinOpacity() {
        return minOpacity;
    }

    public String getGroup() {
        return group;
    }

    public StyleSheet getStyle() {
        return style;
    }
    /**
     * style is the only mutable field. Neither constructor sets it, so it stays null until this is
     * called.
     */
    public void setStyle(StyleSheet style) {
        this.style = style;
    }

    public Float getMaxOpacity() {
        return maxOpacity;
    }



    /**
     * Parcelable requires this public static CREATOR; Android uses it to rebuild single instances
     * and arrays from a parcel.
     */
    public static final Creator<Layer2> CREATOR = new Creator<Layer2>() {
        @Override
        public Layer2 createFromParcel(Parcel source) {
            return new Layer2(source);
        }

        @Override
        public Layer2[] newArray(int size) {
            return new Layer2[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, presence bytes included.
     * Adding or reordering a field on one side only shifts every later read.
     */
    protected Layer2(Parcel in) {
        this.layerId = in.readString();
        this.layerName = in.readString();
        // Presence byte 0 means the writer had null and wrote no double, so none is read here.
        if (in.readByte() == 0) {
            this.floor = null;
        } else {
            this.floor = in.readDouble();
        }
        this.type = in.readString();
        this.tilesUrlTemplate = in.readString();
        this.sourceId = in.readString();
        this.venueId = in.readString();
        if (in.readByte() == 0) {
            this.tilesMaxZoom = null;
        } else {
            this.tilesMaxZoom = in.readInt();
        }
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.group = in.readString();
        this.sourceUrl = in.readString();
        if (in.readByte() == 0) {
            this.tilesMinZoom = null;
        } else {
            this.tilesMinZoom = in.readInt();
        }
        this.universeId = in.readString();
        this.bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        if (in.readByte() == 0) {
            this.minOpacity = null;
        } else {
            this.minOpacity = in.readFloat();
        }
        if (in.readByte() == 0) {
            this.maxOpacity = null;
        } else {
            this.maxOpacity = in.readFloat();
        }
    }
}
