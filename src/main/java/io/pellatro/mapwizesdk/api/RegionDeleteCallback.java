/*
 * Reports failure once a world region that hit an error has been deleted. A successful delete
 * forwards the original region error's message, and a failed delete forwards the delete error.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;

class RegionDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback {

    final RegionObserver outer;
    final OfflineRegionError error;

    RegionDeleteCallback(RegionObserver outter, OfflineRegionError error) {
        this.outer = outter;
        this.error = error;
    }

    @Override
    public void onDelete() {
        // outer.outer is the RegionCreateCallback; checking and then setting its failed flag keeps
        // a failure from being sent twice.
        if (!outer.outer.failed.get()) {
            outer.outer.failed.set(true);
            outer.outer.callback.onFailure(new Exception(error.getMessage()));
        }
    }

    @Override
    public void onError(String s) {
        if (!outer.outer.failed.get()) {
            outer.outer.failed.set(true);
            outer.outer.callback.onFailure(new Exception(s));
        }
    }
}
