/*
 * Listener for an update download started by a row's update button, built with that row's holder
 * and region. Each callback posts to the main looper before touching the holder's views. Success
 * and failure restore the row the same way and differ only in the toast string.
 */
package io.pellatro.app.offline;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.PellatroException;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.DownloadRegion;

/**
 * Reports the result of a row's update. It restores the buttons that the update click hid and
 * shows a toast named after item.getVenue().getName().
 */
class OfflineUpdateCallback implements OfflineRegionDownloader.DownloadListener {

    final OfflineVenueAdapter.OfflineVenueViewHolder holder;
    /**
     * Only item's venue name is read, to fill the toast text; the region passed to each callback
     * is not used.
     */
    final DownloadRegion item;

    OfflineUpdateCallback(OfflineVenueAdapter adapter, OfflineVenueAdapter.OfflineVenueViewHolder holder, DownloadRegion item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onSuccess(DownloadRegion offlineRegion) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // INVISIBLE rather than GONE keeps the row's layout size while the bar is hidden.
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.updateButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            String text = String.format(holder.itemView.getResources().getString(R.string.update_success), item.getVenue().getName());
            Toast.makeText(holder.itemView.getContext(), text, Toast.LENGTH_LONG).show();
        });
    }
    @Override
    public void onProgress(DownloadRegion offlineRegion, int progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Drives the row bar that the update click made visible; the value is passed through
            // as the downloader reports it.
            holder.progressBar.setProgress(progress);
        });
    }

    @Override
    public void onFailure(DownloadRegion offlineRegion, PellatroException exception) {
        new Handler(Looper.getMainLooper()).post(() -> {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.updateButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            String text = String.format(holder.itemView.getResources().getString(R.string.update_failed), item.getVenue().getName());
            Toast.makeText(holder.itemView.getContext(), text, Toast.LENGTH_LONG).show();
        });
    }
}
