/*
 * Shows the stored offline regions in a RecyclerView, one row per region with update and remove
 * buttons. The list is a snapshot taken by reloadVenues, so callers reload after the stored
 * regions change. actionsEnabled, toggled by the activity during a full download, is applied to
 * every row when it is bound. Row clicks start an update or a deletion on the shared downloader.
 * OfflineUpdateCallback then restores the row, and OfflineRemoveCallback reloads the list and
 * notifies refreshListener.
 */
package io.pellatro.app.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.DownloadRegion;

import java.util.ArrayList;
import java.util.List;

public class OfflineVenueAdapter extends RecyclerView.Adapter<OfflineVenueAdapter.OfflineVenueViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until the first reloadVenues.
     */
    private List<DownloadRegion> venues = new ArrayList<>();
    private OfflineRegionDownloader offlineManager;
    private boolean actionsEnabled = true;
    interface RefreshListener {
        void onListChanged();
    }
    /**
     * Package-private so OfflineRemoveCallback can reach it through the adapter.
     */
    RefreshListener refreshListener;

    OfflineVenueAdapter(OfflineRegionDownloader offlineManager, RefreshListener refreshListener) {
        super();
        this.offlineManager = offlineManager;
        this.refreshListener = refreshListener;
    }

    @Override
    public int getItemCount() {
        return venues.size();
    }

    class OfflineVenueViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        Button updateButton;
        Button removeButton;
        ProgressBar progressBar;

        OfflineVenueViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.offline_item_title);
            updateButton = itemView.findViewById(R.id.update_button);
            removeButton = itemView.findViewById(R.id.remove_button);
            progressBar = itemView.findViewById(R.id.download_progress_bar);
        }
    }

    /**
     * Replaces the list with the downloader's current regions and redraws every row.
     */
    void reloadVenues() {
        this.venues = offlineManager.getOfflineRegions();
        notifyDataSetChanged();
    }

    /**
     * notifyDataSetChanged forces a rebind, which is what applies the flag to the rows already on
     * screen.
     */
    void setActionsEnabled(boolean enabled) {
        this.actionsEnabled = enabled;
        notifyDataSetChanged();
    }
    @Override
    public OfflineVenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_item_layout, parent, false);
        return new OfflineVenueViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OfflineVenueViewHolder holder, int position) {
        // Holders are recycled, so every bind resets the buttons and bar. Otherwise a row could
        // keep the hidden buttons left by an earlier click on another region.
        holder.updateButton.setEnabled(actionsEnabled);
        holder.removeButton.setEnabled(actionsEnabled);
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.updateButton.setVisibility(View.VISIBLE);
        holder.removeButton.setVisibility(View.VISIBLE);
        DownloadRegion offlineRegion = venues.get(position);
        // The title is offlineRegion.getVenue().getName() + " - " + offlineRegion.getUniverse().getName().
        String text = offlineRegion.getVenue().getName() + " - " + offlineRegion.getUniverse().getName();
        holder.titleView.setText(text);

        holder.updateButton.setOnClickListener((v)-> {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.updateButton.setVisibility(View.INVISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);

            // Updates through the same downloadRegionAsync call the activity uses for downloads,
            // passing the region's venue and universe.
            offlineManager.downloadRegionAsync(offlineRegion.getVenue(), offlineRegion.getUniverse(), new OfflineUpdateCallback(this, holder, offlineRegion));
        });
        holder.removeButton.setOnClickListener((v)-> {
            // Deletion reports no progress, since CompletionCallback has only onComplete, so the
            // bar spins indeterminately until the list reloads.
            holder.progressBar.setIndeterminate(true);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.updateButton.setVisibility(View.INVISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);

            offlineManager.deleteRegion(offlineRegion, new OfflineRemoveCallback(this, holder));
        });
    }
}
