/*
 * Completion callback for a row's removal: it hides that row's spinner, tells the activity through
 * the adapter's refresh listener, then reloads the adapter's list from the downloader.
 */
package io.pellatro.app.offline;

import android.view.View;

import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;

class OfflineRemoveCallback implements OfflineRegionDownloader.CompletionCallback {

    final OfflineVenueAdapter adapter;
    final OfflineVenueAdapter.OfflineVenueViewHolder holder;

    OfflineRemoveCallback(OfflineVenueAdapter adapter, OfflineVenueAdapter.OfflineVenueViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onComplete() {
        holder.progressBar.setVisibility(View.INVISIBLE);
        adapter.refreshListener.onListChanged();
        adapter.reloadVenues();
    }
}
