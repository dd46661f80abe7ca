package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display style of a map element.
 */
public class Style implements Parcelable{

    private String iconName;
    private String strokeColor;
    private Double strokeOpacity;
    private Integer strokeWidth;

    private String fillColor;
    private Double fillOpacity;
    private Boolean markerDisplay;
    private Boolean shapeDisplay;
    private Boolean titleDisplay;
    private String title;


    /**
     * minZoom and maxZoom are not written to a Parcel and come back null after unparcelling.
     */
    private Double minZoom;
    private Double maxZoom;

    /**
     * Only StyleBuilder and the Parcel constructor create instances.
     */
    Style(StyleBuilder styleBuilder) {
        this.iconName = styleBuilder.iconName;
        this.strokeColor = styleBuilder.strokeColor;
        this.strokeOpacity = styleBuilder.strokeOpacity;
        this.strokeWidth = styleBuilder.strokeWidth;
        this.fillColor = styleBuilder.fillColor;
        this.fillOpacity = styleBuilder.fillOpacity;
        this.markerDisplay = styleBuilder.markerDisplay;
        this.shapeDisplay = styleBuilder.shapeDisplay;
        this.titleDisplay = styleBuilder.titleDisplay;
        this.title = styleBuilder.title;
        this.minZoom = styleBuilder.minZoom;
        this.maxZoom = styleBuilder.maxZoom;
    }

    /**
     * Return the stroke color.
     * Use it to get the color of the shape outline.
     * @return the stroke color
     */
    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * Return the stroke opacity
     * @return the stroke opacity
     */
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * Return the shape fill color
     * @return the fill color
     */
    public String getFillColor() {
        return fillColor;
    }

    /**
     * Return the shape fill opacity
     * @return the fill opacity
     */
    public Double getFillOpacity() {
        return fillOpacity;
    }

    /**
     * Return the marker icon name to display on the map
     * @return the marker icon name
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * Indicate if the marker or icon associated must be displayed or not
     * @return true if the marker must be displayed.
     */
    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    /**
     * Indicate if the shape associated must be displayed or not
     * @return true if the shape must be displayed.
     */
    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    /**
     * Indicate if the title associated must be displayed or not
     * @return true if the title must be displayed.
     */
    public Boolean getTitleDisplay() {
        return titleDisplay;
    }

    /**
     * Return the width of the shape outline
     * @return the width of the stroke
     */
    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Return the min zoom to display marker or shape on map
     * @return min zoom
     */
    public Double getMinZoom() {
        return minZoom;
    }

    /**
     * Return the title displayed on map.
     * @return a string representing the title
     */
    public String getTitle() {
        return title;
    }



    @Override
    public String toString() {
        return "Style{" +
                "iconName='" + iconName + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", fillOpacity=" + fillOpacity +
                ", markerDisplay=" + markerDisplay +
                ", shapeDisplay=" + shapeDisplay +
                ", titleDisplay=" + titleDisplay +
                ", title='" + title + '\'' +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                '}';
    }

    /**
     * Builder used to create a Style
     */
    public static class StyleBuilder {

        /**
         * Everything starts null, so any value not set stays null in the built Style.
         */
        private String iconName= null;
        private String strokeColor = null;
        private Double strokeOpacity = null;
        private Integer strokeWidth = null;
        private String fillColor = null;
        private Double fillOpacity = null;
        private Boolean markerDisplay = null;
        private Boolean shapeDisplay = null;
        private Boolean titleDisplay = null;
        private String title = null;
        private Double minZoom = null;
        private Double maxZoom = null;

        /**
         * Create the Style with the previous information set
         * @return the Style
         */
        public Style build() {
            return new Style(this);
        }

        /**
         * Set the stroke color of a style
         * @param strokeColor the stroke color
         * @return StyleBuilder
         */
        public StyleBuilder withStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * Set the stroke opacity
         * @param strokeOpacity the stroke opacity
         * @return StyleBuilder
         */
        public StyleBuilder withStrokeOpacity(Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        /**
         * Set the width of a stroke
         * @param strokeWidth the stroke width
         * @return StyleBuilder
         */
        public StyleBuilder withStrokeWidth(Integer strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        /**
         * Set the fill color of a shape
         * @param fillColor the fill color
         * @return StyleBuilder
         */
        public StyleBuilder withFillColor(String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        /**
         * Set the opacity of a fill color of a shape
         * @param fillOpacity the fill opacity
         * @return StyleBuilder
         */
        public StyleBuilder withFillOpacity(Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        /**
         * Indicate if a element must have a marker or not
         * @param markerDisplay true or false
         * @return StyleBuilder
         */
        public StyleBuilder withMarkerDisplay(Boolean markerDisplay) {
            this.markerDisplay = markerDisplay;
            return this;
        }

        /**
         * Indicate if a element must have a shape or not
         * @param shapeDisplay true or false
         * @return StyleBuilder
         */
        public StyleBuilder withShapeDisplay(Boolean shapeDisplay) {
            this.shapeDisplay = shapeDisplay;
            return this;
        }

        /**
         * Indicate if a element must have a title displayed or not
         * @param titleDisplay true or false
         * @return StyleBuilder
         */
        public StyleBuilder withTitleDisplay(Boolean titleDisplay) {
            this.titleDisplay = titleDisplay;
            return this;
        }

        /**
         * Set a title
         * @param title String
         * @return StyleBuilder
         */
        public StyleBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the name of the icon to use
         * @param iconName String
         * @return StyleBuilder
         */
        public StyleBuilder withIconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        /**
         * Set the minimum zoom visibility of an element
         * @param minZoom Double
         * @return StyleBuilder
         */
        public StyleBuilder withMinZoom(Double minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        /**
         * Set the maximum zoom visibility of an element
         * @param maxZoom Double
         * @return StyleBuilder
         */
        public StyleBuilder withMaxZoom(Double maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }
    }


    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Style(Parcel) exactly. writeDouble and writeInt
     * unbox their values, so strokeOpacity, fillOpacity and strokeWidth must be non-null before
     * parcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.iconName);
        dest.writeString(this.strokeColor);
        dest.writeDouble(this.strokeOpacity);
        dest.writeInt(this.strokeWidth);
        dest.writeString(this.fillColor);
        dest.writeDouble(this.fillOpacity);
        // Null is written as 0, so it reads back as false and the null is not kept.
        if(markerDisplay == null){
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (this.markerDisplay ? 1 : 0));
        }
        if(shapeDisplay == null){
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (this.shapeDisplay ? 1 : 0));
        }
        if(titleDisplay == null){
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (this.titleDisplay ? 1 : 0));
        }
        dest.writeString(this.title);
    }

    /**
     * Reads in the same order as writeToParcel writes. A field added to one side must be added to
     * the other at the same position.
     */
    private Style(Parcel in) {

        this.iconName = in.readString();
        this.strokeColor = in.readString();
        this.strokeOpacity = in.readDouble();
        this.strokeWidth = in.readInt();
        this.fillColor = in.readString();
        this.fillOpacity = in.readDouble();
        // Any non-zero byte reads as true.
        this.markerDisplay = in.readByte() != 0;
        this.shapeDisplay = in.readByte() != 0;
        this.titleDisplay = in.readByte() != 0;
        this.title = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild Style objects from a Parcel.
     */
    public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {
        @Override
        public Style createFromParcel(Parcel source) {
            return new Style(source);
        }

        @Override
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };
}
