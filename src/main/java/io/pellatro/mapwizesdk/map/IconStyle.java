/*
 * Value object for a route line's paint settings: width, colour, blur, offset, miter limit,
 * opacity, join, cap and dash pattern. Builder collects any subset of these through chained
 * setters, and build copies the current values into a new IconStyle. DirectionOptions holds such
 * objects for its direction and navigation lines.
 */
package io.pellatro.mapwizesdk.map;

/**
 * Use {@link IconStyle.Builder} to create the line style of a direction or navigation path
 *
 * Use it in {@link DirectionOptions}
 */
@SuppressWarnings("unused")
public class IconStyle {

    /**
     * Boxed types let null mean "not set"; every field starts at null in Builder and stays null
     * unless its setter is called.
     */
    private final Float lineWidth;
    private final String lineColor;
    private final Float lineBlur;
    private final Float lineOffset;
    private final Float lineMiterLimit;
    private final Float lineOpacity;
    /**
     * Join and cap are free strings, stored as given; no value is checked here.
     */
    private final String lineJoin;
    private final String lineCap;
    /**
     * Stored as given, so later changes to the caller's array show through getLineDasharray.
     */
    private final Float[] lineDasharray;

    IconStyle(Float lineWidth, String lineColor, Float lineBlur, Float lineOffset, Float lineMiterLimit, Float lineOpacity, String lineJoin, String lineCap, Float[] lineDasharray) {
        this.lineWidth = lineWidth;
        this.lineColor = lineColor;
        this.lineBlur = lineBlur;
        this.lineOffset = lineOffset;
        this.lineMiterLimit = lineMiterLimit;
        this.lineOpacity = lineOpacity;
        this.lineJoin = lineJoin;
        this.lineCap = lineCap;
        this.lineDasharray = lineDasharray;
    }

    public Float getLineBlur() {
        return lineBlur;
    }

    public String getLineColor() {
        return lineColor;
    }

    public Float getLineOffset() {
        return lineOffset;
    }

    public Float getLineOpacity() {
        return lineOpacity;
    }

    public Float getLineWidth() {
        return lineWidth;
    }

    public String getLineCap() {
        return lineCap;
    }

    public Float getLineMiterLimit() {
        return lineMiterLimit;
    }

    public String getLineJoin() {
        return lineJoin;
    }

    public Float[] getLineDasharray() {
        return lineDasharray;
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public static class Builder {
        /**
         * build can be called repeatedly, and each call yields a new IconStyle from the values at
         * that moment. Later setter calls do not change objects already built, except through a
         * shared dash array.
         */
        private Float lineWidth;
        private String lineColor;
        private Float lineBlur;
        private Float lineOffset;
        private Float lineMiterLimit;
        private Float lineOpacity;
        private String lineJoin;
        private String lineCap;
        private Float[] lineDasharray;

        public Builder setLineBlur(Float lineBlur) {
            this.lineBlur = lineBlur;
            return this;
        }

        public Builder setLineColor(String lineColor) {
            this.lineColor = lineColor;
            return this;
        }

        public Builder setLineOffset(Float lineOffset) {
            this.lineOffset = lineOffset;
            return this;
        }

        public Builder setLineOpacity(Float lineOpacity) {
            this.lineOpacity = lineOpacity;
            return this;
        }

        public Builder setLineWidth(Float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setLineCap(String lineCap) {
            this.lineCap = lineCap;
            return this;
        }

        public Builder setLineMiterLimit(Float lineMiterLimit) {
            this.lineMiterLimit = lineMiterLimit;
            return this;
        }

        public Builder setLineJoin(String lineJoin) {
            this.lineJoin = lineJoin;
            return this;
        }

        /**
         * The array reference itself is kept, not a copy, so the builder and every IconStyle built
         * after this call share one array.
         */
        public Builder setLineDasharray(Float[] lineDasharray) {
            this.lineDasharray = lineDasharray;
            return this;
        }

        /**
         * The parameter order matches the constructor: width, colour, blur, offset, miter limit,
         * opacity, join, cap, dash array. Several parameters share the Float type, so a reordering
         * would still compile.
         */
        public IconStyle build() {
            return new IconStyle(this.lineWidth, this.lineColor, this.lineBlur, this.lineOffset, this.lineMiterLimit, this.lineOpacity, this.lineJoin, this.lineCap, this.lineDasharray);
        }
    }
}
