// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): the look and
// tracking settings of the location component, kept as given (nothing is drawn).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public final class LocationComponentOptions {

    private final Builder values;

    private LocationComponentOptions(Builder values) {
        this.values = values;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public float elevation() {
        return values.elevation;
    }

    public float accuracyAlpha() {
        return values.accuracyAlpha;
    }

    public int accuracyColor() {
        return values.accuracyColor;
    }

    public Integer foregroundTintColor() {
        return values.foregroundTintColor;
    }

    public Integer bearingTintColor() {
        return values.bearingTintColor;
    }

    public Integer foregroundStaleTintColor() {
        return values.foregroundStaleTintColor;
    }

    public boolean trackingGesturesManagement() {
        return values.trackingGesturesManagement;
    }

    public static final class Builder {
        private float elevation = 4;
        private float accuracyAlpha = 0.15f;
        private int accuracyColor;
        private Integer foregroundTintColor;
        private Integer bearingTintColor;
        private Integer foregroundStaleTintColor;
        private boolean trackingGesturesManagement;
        private float trackingAnimationDurationMultiplier = 1;
        private float trackingInitialMoveThreshold;
        private float trackingMultiFingerMoveThreshold;

        public Builder elevation(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            this.accuracyAlpha = accuracyAlpha;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public Builder foregroundTintColor(Integer foregroundTintColor) {
            this.foregroundTintColor = foregroundTintColor;
            return this;
        }

        public Builder bearingTintColor(Integer bearingTintColor) {
            this.bearingTintColor = bearingTintColor;
            return this;
        }

        public Builder foregroundStaleTintColor(Integer foregroundStaleTintColor) {
            this.foregroundStaleTintColor = foregroundStaleTintColor;
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            this.trackingGesturesManagement = trackingGesturesManagement;
            return this;
        }

        public Builder trackingAnimationDurationMultiplier(float multiplier) {
            this.trackingAnimationDurationMultiplier = multiplier;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            this.trackingInitialMoveThreshold = threshold;
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float threshold) {
            this.trackingMultiFingerMoveThreshold = threshold;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
