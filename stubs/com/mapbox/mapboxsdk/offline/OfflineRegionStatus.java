// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): the progress
// of a region's download, in tiles.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final long completedTileCount;
    private final long requiredTileCount;

    OfflineRegionStatus(long completedTileCount, long requiredTileCount) {
        this.completedTileCount = completedTileCount;
        this.requiredTileCount = requiredTileCount;
    }

    public boolean isComplete() {
        // Completion is decided here by tile counts, while the SDK's isComplete compares the
        // completed and required resource counts.
        return completedTileCount >= requiredTileCount;
    }
}
