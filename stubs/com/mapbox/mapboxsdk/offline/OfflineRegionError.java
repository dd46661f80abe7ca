// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): why a
// region's download failed.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    private final String message;

    OfflineRegionError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
