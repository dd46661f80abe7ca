// Stand-in for com.mapbox.mapboxsdk.offline.OfflineManager of the Mapbox Maps SDK for Android (a
// renderer with its own tile database, not rebuilt here). Keeps, per process, the regions it
// creates with their definition and metadata, lists them and lets them be deleted. Callbacks run
// at once on the calling thread (the SDK posts them to the main thread).
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {

    private static OfflineManager instance;

    private final List<OfflineRegion> regions = new ArrayList<>();

    private OfflineManager() {
    }

    /**
     * The context is ignored here, while the SDK uses it to open its offline database.
     */
    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (regions) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        callback.onList(list);
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        if (definition == null || definition.getBounds() == null) {
            callback.onError("No region definition");
            return;
        }
        OfflineRegion region;
        synchronized (regions) {
            region = new OfflineRegion(this, definition, metadata);
            regions.add(region);
        }
        callback.onCreate(region);
    }

    /** Called by OfflineRegion.delete; false when the region was already gone. */
    boolean remove(OfflineRegion region) {
        synchronized (regions) {
            return regions.remove(region);
        }
    }
}
