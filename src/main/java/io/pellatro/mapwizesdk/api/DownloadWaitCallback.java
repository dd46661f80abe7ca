/*
 * Bridges the asynchronous world-region result to the thread blocked in
 * OfflineRegionDownloader.ensureNoOfflineRegions. Both outcomes set the shared done flag under the
 * shared lock and wake every waiter. A failure first stores a wrapped PellatroException in the
 * shared reference.
 */
package io.pellatro.mapwizesdk.api;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class DownloadWaitCallback implements OfflineRegionDownloader.DownloadCallback {

    final Object lock;
    final AtomicBoolean done;
    final AtomicReference error;

    DownloadWaitCallback(OfflineRegionDownloader outter, Object lock, AtomicBoolean done, AtomicReference error) {
        this.lock = lock;
        this.done = done;
        this.error = error;
    }

    @Override
    public void onFailure(Exception e) {
        synchronized (lock) {
            // error must be set before done, so the woken thread sees it.
            error.set(new PellatroException("Failed to download mapbox data", e));
            done.set(true);
            lock.notifyAll();
        }
    }

    @Override
    public void onSuccess() {
        // Success leaves the error reference untouched, so the waiter finds null there and returns
        // normally.
        synchronized (lock) {
            done.set(true);
            lock.notifyAll();
        }
    }


}
