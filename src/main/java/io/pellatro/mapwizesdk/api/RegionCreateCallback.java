/*
 * Handles the result of creating the whole-world Mapbox offline region. On creation it changes the
 * region's download state and attaches a RegionObserver, which reports through the shared
 * succeeded and failed flags. A creation error goes straight to the DownloadCallback.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.util.concurrent.atomic.AtomicBoolean;

class RegionCreateCallback implements OfflineManager.CreateOfflineRegionCallback {

        final AtomicBoolean succeeded;
        final AtomicBoolean failed;
        final OfflineRegionDownloader.DownloadCallback callback;

        RegionCreateCallback(OfflineRegionDownloader outter, AtomicBoolean succeeded, OfflineRegionDownloader.DownloadCallback downloaderCallback, AtomicBoolean failed) {
            this.succeeded = succeeded;
            this.callback = downloaderCallback;
            this.failed = failed;
        }

        @Override
        public void onCreate(final OfflineRegion offlineRegion) {
            offlineRegion.setDownloadState(1);
            offlineRegion.setObserver(new RegionObserver(this, offlineRegion));
        }

        @Override
        public void onError(String error) {
            // This path neither checks nor sets the failed flag.
            callback.onFailure(new Exception(error));
        }
    }
