package io.pellatro.mapwizesdk.map;

/**
 * Appearance of a marker. Every field may be null except iconName when built through Builder.
 */
public class MarkerStyle {

    private final Float scale;
    private final String iconName;
    private final String tag;
    private final String title;
    private final String color;
    private final String subtitle;
    private final Float[] offset;
    private final Float[] anchor;
    private final Float rotation;

    MarkerStyle(String iconName, String title, Float scale, String subtitle, String color, String tag, Float[] offset, Float[] anchor, Float rotation) {
        this.iconName = iconName;
        this.title = title;
        this.scale = scale;
        this.subtitle = subtitle;
        this.color = color;
        this.tag = tag;
        this.offset = offset;
        this.anchor = anchor;
        this.rotation = rotation;
    }

    public Float getScale() {
        return scale;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public Float[] getOffset() {
        return offset;
    }

    public Float[] getAnchor() {
        return anchor;
    }

    public Float getRotation() {
        return rotation;
    }

    /**
     * Fields that are not set stay null. Only iconName has a default.
     */
    public static class Builder {

        /**
         * The default icon is the image PellatroView registers under this name when its style
         * loads.
         */
        private String iconName = "pellatro_default_marker_icon";
        private String title = null;
        private Float scale = null;
        private String subtitle = null;
        private String color = null;
        private Float[] anchor = null;
        private String tag = null;
        private Float[] offset = null;
        private Float rotation = null;

        public Builder setTag(String tag) {
            this.tag = tag;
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

        /**
         * The array is stored by reference. Later changes to it show up in styles already built
         * from this builder.
         */
        public Builder setOffset(Float[] offset) {
            this.offset = offset;
            return this;
        }

        public MarkerStyle build() {
            return new MarkerStyle(iconName, title, scale, subtitle, color, tag, offset, anchor, rotation);
        }
    }
}
