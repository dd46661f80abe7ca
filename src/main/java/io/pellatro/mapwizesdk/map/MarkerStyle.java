/*
 * Immutable set of display settings for a map marker: icon name, scale, anchor and offset, plus
 * title text, color, anchor, offset and size. Instances come from the nested Builder, whose build
 * passes its current fields to the package-private constructor. The getters return those values
 * unchanged.
 */
package io.pellatro.mapwizesdk.map;

public class MarkerStyle {

    private final Float iconScale;
    private final String iconName;
    private final String iconAnchor;
    private final String title;
    private final String titleColor;
    private final String titleAnchor;
    /**
     * Offset arrays are kept as the same array objects passed in and are returned as such by the
     * getters, so later edits to an array show through the style.
     */
    private final Float[] iconOffset;
    private final Float[] titleOffset;
    private final Float titleSize;

    /**
     * Package-private, so code outside this package builds styles through Builder. The parameter
     * order differs from the field order, and build matches arguments by position.
     */
    MarkerStyle(String iconName, String title, Float iconScale, String titleAnchor, String titleColor, String iconAnchor, Float[] iconOffset, Float[] titleOffset, Float titleSize) {
        this.iconName = iconName;
        this.title = title;
        this.iconScale = iconScale;
        this.titleAnchor = titleAnchor;
        this.titleColor = titleColor;
        this.iconAnchor = iconAnchor;
        this.iconOffset = iconOffset;
        this.titleOffset = titleOffset;
        this.titleSize = titleSize;
    }

    public Float getIconScale() {
        return iconScale;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getTitleAnchor() {
        return titleAnchor;
    }

    public String getIconAnchor() {
        return iconAnchor;
    }

    public Float[] getIconOffset() {
        return iconOffset;
    }

    public Float[] getTitleOffset() {
        return titleOffset;
    }

    public Float getTitleSize() {
        return titleSize;
    }

    /**
     * Only icon anchor, icon name, title and icon offset have setters, so icon scale, title
     * anchor, title color, title offset and title size are always null in styles it builds.
     * Setters return the same builder for chaining, and build can be called again to get another
     * style from the current values.
     */
    public static class Builder {

        /**
         * The default icon is the image PellatroView registers under this name when its style
         * loads.
         */
        private String iconName = "pellatro_default_marker_icon";
        private String title = null;
        private Float iconScale = null;
        private String titleAnchor = null;
        private String titleColor = null;
        private Float[] titleOffset = null;
        private String iconAnchor = null;
        private Float[] iconOffset = null;
        private Float titleSize = null;

        public Builder setIconAnchor(String iconAnchor) {
            this.iconAnchor = iconAnchor;
            return this;
        }

        public Builder setIconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIconOffset(Float[] iconOffset) {
            this.iconOffset = iconOffset;
            return this;
        }

        public MarkerStyle build() {
            return new MarkerStyle(iconName, title, iconScale, titleAnchor, titleColor, iconAnchor, iconOffset, titleOffset, titleSize);
        }
    }
}
