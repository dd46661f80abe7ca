/*
 * Settings for drawing a route: start and end marker styles, three line styles and a start-marker
 * visibility flag. Callers fill a Builder through its setters and call build, which supplies a
 * default MarkerStyle for any marker left unset before constructing the object. DirectionOptions
 * itself exposes only getters.
 */
package io.pellatro.mapwizesdk.map;

/**
 * Use {@link Builder} to build a DirectionOptions object
 */
@SuppressWarnings("unused")
public class DirectionOptions {


    /**
     * When built through Builder, this holds either the marker the caller set or one built from
     * the default start icon name.
     */
    private final MarkerStyle startMarker;
    private final MarkerStyle endMarker;
    /**
     * These line styles may be null, since Builder starts them at null.
     */
    private final IconStyle directionLineStyle;
    private final IconStyle directionDashStyle;
    private final IconStyle navigationLineStyle;

    /**
     * Builder starts this flag at true.
     */
    private final boolean showStartMarker;


    DirectionOptions(MarkerStyle startMarker, MarkerStyle endMarker, IconStyle directionLineStyle, IconStyle directionDashStyle, IconStyle navigationLineStyle, String startMarkerIconName, String endMarkerIconName, boolean useDefaultStartMarker, boolean useDefaultEndMarker, boolean showStartMarker, boolean showEndMarker) {
        this.startMarker = startMarker;
        this.endMarker = endMarker;
        this.directionLineStyle = directionLineStyle;
        this.directionDashStyle = directionDashStyle;
        this.navigationLineStyle = navigationLineStyle;
        this.showStartMarker = showStartMarker;
    }

    public MarkerStyle getEndMarker() {
        return endMarker;
    }

    public MarkerStyle getStartMarker() {
        return startMarker;
    }

    public IconStyle getNavigationLineStyle() {
        return navigationLineStyle;
    }

    public IconStyle getDirectionLineStyle() {
        return directionLineStyle;
    }

    public IconStyle getDirectionDashStyle() {
        return directionDashStyle;
    }

    public boolean isShowStartMarker() {
        return showStartMarker;
    }


    /**
    * A builder which helps you build a DirectionOptions object
    *
    **/
    @SuppressWarnings("WeakerAccess")
    public static class Builder {

        /**
         * Null means the marker was not set. build replaces a null marker with a default and
         * writes that default back into this field, so a later build on the same builder reuses
         * the same MarkerStyle instance.
         */
        private MarkerStyle startMarker = null;
        private MarkerStyle endMarker = null;
        private IconStyle directionLineStyle = null;
        private IconStyle directionDashStyle = null;
        private IconStyle navigationLineStyle = null;
        /**
         * Icon names handed to DirectionOptions: the defaults until a set marker supplies its own.
         */
        private String startMarkerIconName = "pellatro_default_direction_start_marker_icon";
        private String endMarkerIconName = "pellatro_default_direction_end_marker_icon";

        private boolean useDefaultStartMarker = true;
        private boolean useDefaultEndMarker = true;
        private boolean showStartMarker = true;
        private boolean showEndMarker = true;


        /**
         * Null is allowed here; build then creates a fresh default end marker.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setEndMarker(MarkerStyle marker) {
            this.endMarker = marker;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder setStartMarker(MarkerStyle marker) {
            this.startMarker= marker;
            return this;
        }

        /**
         * Runs in two steps: first it copies icon names from caller-supplied markers, then it
         * fills in defaults. Example: with only setStartMarker(m), where m's icon name is "x",
         * startMarkerIconName becomes "x" and the end marker becomes a new MarkerStyle with the
         * default end icon name.
         */
        public DirectionOptions build() {
            if (this.startMarker != null) {
                this.startMarkerIconName = this.startMarker.getIconName();
                this.useDefaultStartMarker = true;
            }
            if (this.endMarker != null) {
                this.endMarkerIconName = this.endMarker.getIconName();
                this.useDefaultEndMarker = true;
            }

            // The order matters: the previous step took icon names only from caller-supplied
            // markers, so a default created here leaves the matching name at its initial default
            // string.
            if (useDefaultStartMarker && this.startMarker == null) {
                MarkerStyle.Builder markerStyleBuilder = new MarkerStyle.Builder();
                markerStyleBuilder.setIconName("pellatro_default_direction_start_marker_icon");
                this.startMarker = markerStyleBuilder.build();
            }
            if (useDefaultEndMarker && this.endMarker == null) {
                MarkerStyle.Builder markerStyleBuilder = new MarkerStyle.Builder();
                markerStyleBuilder.setIconName("pellatro_default_direction_end_marker_icon");
                this.endMarker = markerStyleBuilder.build();
            }
            // The arguments follow the constructor's positional order. Swapping two entries of the
            // same type, such as the line and dash styles, would still compile but would mix up
            // the styles.
            return new DirectionOptions(
                    this.startMarker
                    , this.endMarker
                    , this.directionLineStyle
                    , this.directionDashStyle
                    , this.navigationLineStyle
                    , this.startMarkerIconName
                    , this.endMarkerIconName
                    , this.useDefaultStartMarker
                    , this.useDefaultEndMarker
                    , this.showStartMarker
                    , this.showEndMarker
            );
        }

    }


}
