// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): what the
// location component is activated with (a loaded style, the location engine and its request;
// the look is taken and dropped).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    final LocationEngine engine;
    final LocationEngineRequest request;

    private LocationComponentActivationOptions(Builder builder) {
        this.engine = builder.engine;
        this.request = builder.request;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(style);
    }

    public static final class Builder {
        private final Style style;
        private LocationEngine engine;
        private LocationEngineRequest request;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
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
            // Only a null style is refused here; the SDK also refuses a style that has not
            // finished loading.
            if (style == null) {
                throw new IllegalArgumentException("Style in LocationComponentActivationOptions is null");
            }
            return new LocationComponentActivationOptions(this);
        }
    }
}
