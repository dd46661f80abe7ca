package io.pellatro.app.offline;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.g2;
import io.pellatro.mapwizesdk.api.h2;
import io.pellatro.mapwizesdk.api.j2;

/**
 * Reports the result of a row's update. It restores the buttons that the update click hid and
 * shows a toast named after item.a().f().
 */
class OfflineUpdateCallback implements h2.f_2 {

    final OfflineVenueAdapter.OfflineVenueViewHolder holder;
    final j2 item;

    OfflineUpdateCallback(OfflineVenueAdapter adapter, OfflineVenueAdapter.OfflineVenueViewHolder holder, j2 item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void a(j2 offlineRegion) {
        // Posted to the main thread because these callbacks touch views.
        new Handler(Looper.getMainLooper()).post(() -> {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.updateButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            String text = String.format(holder.itemView.getResources().getString(R.string.update_success), item.a().f());
            Toast.makeText(holder.itemView.getContext(), text, Toast.LENGTH_LONG).show();
        });
    }
    @Override
    public void a(j2 offlineRegion, int progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            holder.progressBar.setProgress(progress);
        });
    }

    @Override
    public void a(j2 offlineRegion, g2 exception) {
        new Handler(Looper.getMainLooper()).post(() -> {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.updateButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            String text = String.format(holder.itemView.getResources().getString(R.string.update_failed), item.a().f());
            Toast.makeText(holder.itemView.getContext(), text, Toast.LENGTH_LONG).show();
        });
    }
}
