// Stand-in for com.mapbox.mapboxsdk.offline.OfflineRegion of the Mapbox Maps SDK for Android (a
// renderer that is not rebuilt here). There is no tile server: setting the state to active counts
// the tiles the definition needs and reports them all as downloaded through the observer (or the
// SDK's 6000-tile limit as exceeded). Callbacks run at once on the calling thread.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    /** The SDK's default limit on the tiles of all offline regions. */
    static final long TILE_COUNT_LIMIT = 6000;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    private final OfflineManager manager;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private int state = STATE_INACTIVE;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.definition = definition;
        this.metadata = metadata;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
        download();
    }

    public void setDownloadState(int state) {
        this.state = state;
        download();
    }

    /** Reports the finished download to the observer while the region is active. */
    private void download() {
        if (state != STATE_ACTIVE || observer == null) {
            return;
        }
        long required = tileCount(definition);
        // Only this region's tiles are checked against the limit here, not the tiles of every
        // region together as in the SDK.
        if (required > TILE_COUNT_LIMIT) {
            observer.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT);
            return;
        }
        observer.onStatusChanged(new OfflineRegionStatus(required, required));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        if (manager.remove(this)) {
            callback.onDelete();
        } else {
            callback.onError("Region already deleted");
        }
    }

    /** Number of Web-Mercator tiles covering the bounds at each whole zoom of the range. */
    static long tileCount(OfflineRegionDefinition definition) {
        LatLngBounds b = definition.getBounds();
        long count = 0;
        for (int z = (int) Math.floor(definition.getMinZoom()); z <= (int) Math.ceil(definition.getMaxZoom()); z++) {
            long n = 1L << z;
            long x0 = tile(b.getSouthWest().getLongitude(), true, n);
            long x1 = tile(b.getNorthEast().getLongitude(), true, n);
            long y0 = tile(b.getNorthEast().getLatitude(), false, n);
            long y1 = tile(b.getSouthWest().getLatitude(), false, n);
            count += (x1 - x0 + 1) * (y1 - y0 + 1);
        }
        return count;
    }

    private static long tile(double degrees, boolean longitude, long n) {
        double f;
        if (longitude) {
            f = (degrees + 180) / 360;
        } else {
            double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, degrees)));
            f = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
        }
        return Math.max(0, Math.min(n - 1, (long) Math.floor(f * n)));
    }
}
