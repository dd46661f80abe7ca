package io.pellatro.mapwizesdk.map;

/**
 * Use {@link IconStyle.Builder} to create an icon style
 *
 * Use it in {@link DirectionOptions}
 */
@SuppressWarnings("unused")
public class IconStyle {

    /**
     * Every field is boxed. Null means the value was not set on the builder.
     */
    private final Float rotation;
    private final String iconId;
    private final Float offsetX;
    private final Float offsetY;
    private final Float scale;
    private final Float zIndex;
    private final String label;
    private final String color;
    /**
     * Stored as given, so later changes to the caller's array show through getPadding.
     */
    private final Float[] padding;

    IconStyle(Float rotation, String iconId, Float offsetX, Float offsetY, Float scale, Float zIndex, String label, String color, Float[] padding) {
        this.rotation = rotation;
        this.iconId = iconId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.zIndex = zIndex;
        this.label = label;
        this.color = color;
        this.padding = padding;
    }

    public Float getOffsetX() {
        return offsetX;
    }

    public String getIconId() {
        return iconId;
    }

    public Float getOffsetY() {
        return offsetY;
    }

    public Float getZIndex() {
        return zIndex;
    }

    public Float getRotation() {
        return rotation;
    }

    public String getColor() {
        return color;
    }

    public Float getScale() {
        return scale;
    }

    public String getLabel() {
        return label;
    }

    public Float[] getPadding() {
        return padding;
    }

    /**
     * Setters return this for chaining. build can be called repeatedly, and each IconStyle takes
     * the builder's current values.
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public static class Builder {
        private Float rotation;
        private String iconId;
        private Float offsetX;
        private Float offsetY;
        private Float scale;
        private Float zIndex;
        private String label;
        private String color;
        private Float[] padding;

        public Builder setOffsetX(Float offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder setIconId(String iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setOffsetY(Float offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setZIndex(Float zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public Builder setRotation(Float rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setColor(String color) {
            this.color = color;
            return this;
        }

        public Builder setScale(Float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setPadding(Float[] padding) {
            this.padding = padding;
            return this;
        }

        public IconStyle build() {
            // Several Float parameters sit next to each other, and swapping two still compiles, so
            // keep this order matching the constructor.
            return new IconStyle(this.rotation, this.iconId, this.offsetX, this.offsetY, this.scale, this.zIndex, this.label, this.color, this.padding);
        }
    }
}
