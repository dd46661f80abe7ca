// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): the look and
// tracking settings of the location component; nothing is drawn, so the builder takes them and
// keeps none.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public final class LocationComponentOptions {

    private LocationComponentOptions() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        public Builder elevation(float elevation) {
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            return this;
        }

        public Builder foregroundTintColor(Integer foregroundTintColor) {
            return this;
        }

        public Builder bearingTintColor(Integer bearingTintColor) {
            return this;
        }

        public Builder foregroundStaleTintColor(Integer foregroundStaleTintColor) {
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            return this;
        }

        public Builder trackingAnimationDurationMultiplier(float multiplier) {
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float threshold) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
