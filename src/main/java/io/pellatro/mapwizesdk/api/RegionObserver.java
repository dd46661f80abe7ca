/*
 * Watches the world region's download. The first complete status reports success once through the
 * succeeded flag. A region error deletes the region and leaves reporting to RegionDeleteCallback,
 * while a tile-count limit is reported directly.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

class RegionObserver implements OfflineRegion.OfflineRegionObserver {

    final RegionCreateCallback outer;
    final OfflineRegion region;

    RegionObserver(RegionCreateCallback outter, OfflineRegion region) {
        this.outer = outter;
        this.region = region;
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus offlineRegionStatus) {
        // isComplete can hold on more than one status change; the succeeded flag lets only the
        // first call onSuccess.
        if (offlineRegionStatus.isComplete() && !outer.succeeded.get()) {
            outer.succeeded.set(true);
            outer.callback.onSuccess();
        }
    }

    @Override
    public void onError(OfflineRegionError offlineRegionError) {
        // The failure is reported only after delete answers, so the waiting thread keeps blocking
        // until then.
        region.delete(new RegionDeleteCallback(this, offlineRegionError));
    }

    @Override
    public void mapboxTileCountLimitExceeded(long l) {
        // RegionDeleteCallback checks and sets the same failed flag, so at most one failure goes out.
        if (!outer.failed.get()) {
            outer.failed.set(true);
            outer.callback.onFailure(new Exception("Limit exceeded"));
        }
    }
}
