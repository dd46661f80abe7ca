// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): what the
// location component is activated with (style, look, location engine and its request).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    final Context context;
    final Style style;
    final LocationComponentOptions options;
    final LocationEngine engine;
    final LocationEngineRequest request;

    private LocationComponentActivationOptions(Builder builder) {
        this.context = builder.context;
        this.style = builder.style;
        this.options = builder.options;
        this.engine = builder.engine;
        this.request = builder.request;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static final class Builder {
        private final Context context;
        private final Style style;
        private LocationComponentOptions options;
        private LocationEngine engine;
        private LocationEngineRequest request;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.options = options;
            return this;
        }

        public Builder locationEngine(LocationEngine engine) {
            this.engine = engine;
            return this;
        }

        public Builder locationEngineRequest(LocationEngineRequest request) {
            this.request = request;
            return this;
        }

        public LocationComponentActivationOptions build() {
            if (style == null) {
                throw new IllegalArgumentException("Style in LocationComponentActivationOptions is null");
            }
            return new LocationComponentActivationOptions(this);
        }
    }
}
