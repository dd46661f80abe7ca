/*
 * Screen for managing offline copies of venue and universe pairs. onCreate reads the pair from
 * intent extras, builds a downloader and binds the views; binding creates the adapter that lists
 * stored regions. refreshState then picks one of three header states: no venue, already offline,
 * or a download option. Tapping the download header starts an async download whose callbacks,
 * posted to the main looper, reload the list and rerun refreshState. The adapter calls back
 * through onListChanged after a removal, so the header and empty text stay in step with the stored
 * regions.
 */
package io.pellatro.app.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.PellatroConfiguration;
import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.PellatroException;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.DownloadRegion;

public class OfflineManagementActivity extends AppCompatActivity implements OfflineVenueAdapter.RefreshListener {

    /**
     * Read from the "venue" and "universe" intent extras; either may be null when the extra is
     * absent, which leads to the no-venue header.
     */
    private Venue venue;
    private Universe universe;
    /**
     * Shared with OfflineVenueAdapter, so the header and the list query the same downloader.
     */
    private OfflineRegionDownloader offlineManager;
    private OfflineVenueAdapter offlineAdapter;

    private RecyclerView offlineList;
    private ImageView downloadImage;
    private TextView noVenueText;
    private TextView downloadTitle;
    private TextView emptyText;
    private ConstraintLayout downloadLayout;
    private ProgressBar progressBar;
    private ImageView closeButton;

    /**
     * Re-enables row actions, which startDownload disables, then chooses the header. For example,
     * with both extras present and hasRegion true it shows the already-offline text; with either
     * extra missing it shows the no-venue text. The empty-list text is shown only when the
     * downloader reports zero regions.
     */
    private void refreshState() {
        offlineAdapter.setActionsEnabled(true);
        if (venue != null && universe != null) {
            if (offlineManager.hasRegion(venue, universe)) {
                showAlreadyOffline();
            } else {
                showDownloadOption();
            }
        } else {
            showNoVenue();
        }
        if (offlineManager.getOfflineRegions().size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_management);
        this.venue = getIntent().getParcelableExtra("venue");
        this.universe = getIntent().getParcelableExtra("universe");
        // Must exist before bindViews, because the adapter is built with it and reloadVenues
        // queries it at once.
        offlineManager = new OfflineRegionDownloader(PellatroConfiguration.getInstance());
        bindViews();
        // Runs after bindViews, since refreshState reads the adapter and views that bindViews
        // assigns, including emptyText, which is bound last.
        refreshState();
    }

    private void bindViews() {
        closeButton = findViewById(R.id.back_image_view);
        closeButton.setOnClickListener((v) -> {
            onBackPressed();
        });

        noVenueText = findViewById(R.id.no_venue_text);
        downloadTitle = findViewById(R.id.download_title_view);
        downloadImage = findViewById(R.id.download_image_view);
        downloadLayout = findViewById(R.id.download_current_layout);

        progressBar = findViewById(R.id.download_progress_bar);

        offlineList = findViewById(R.id.downloaded_recycler_view);
        offlineList.setLayoutManager(new LinearLayoutManager(this));
        offlineAdapter = new OfflineVenueAdapter(offlineManager, this);
        offlineList.setAdapter(offlineAdapter);
        offlineAdapter.reloadVenues();

        emptyText = findViewById(R.id.no_offline_venues_text_view);
    }

    /**
     * Disables every row's buttons and the header click so no update, removal or second download
     * starts while this one runs. Both the success and failure paths call refreshState, which
     * re-enables the rows; showDownloadOption restores the header click.
     */
    private void startDownload(Venue venue, Universe universe) {
        offlineAdapter.setActionsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        downloadLayout.setClickable(false);
        offlineManager.downloadRegionAsync(venue, universe, new OfflineRegionDownloader.DownloadListener() {
            @Override
            public void onSuccess(DownloadRegion offlineRegion) {
                // Views may only be changed on the main thread, so each callback posts its work to
                // the main looper whatever thread the downloader calls from.
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressBar.setVisibility(View.GONE);
                    // The list is reloaded before refreshState, so the new region appears.
                    // hasRegion is then true, and the header switches to the already-offline text.
                    offlineAdapter.reloadVenues();
                    refreshState();
                });

            }

            @Override
            public void onProgress(DownloadRegion offlineRegion, int progress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressBar.setProgress(progress);
                });
            }

            @Override
            public void onFailure(DownloadRegion offlineRegion, PellatroException exception) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressBar.setVisibility(View.GONE);
                    // refreshState re-enables the rows. If the region is still not stored, it
                    // shows the download option again, which makes the header clickable.
                    refreshState();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void showNoVenue() {
        downloadImage.setVisibility(View.GONE);
        downloadTitle.setVisibility(View.GONE);

        noVenueText.setVisibility(View.VISIBLE);
        noVenueText.setText(getResources().getString(R.string.no_venue_is_currently_displayed));

    }

    private void showAlreadyOffline() {
        downloadImage.setVisibility(View.GONE);
        downloadTitle.setVisibility(View.GONE);

        noVenueText.setVisibility(View.VISIBLE);
        // The placeholder receives venue.getName() + " - " + universe.getName().
        String text = String.format(getResources().getString(R.string.venue_already_offline_placeholder), venue.getName() + " - " + universe.getName());
        noVenueText.setText(text);

    }

    private void showDownloadOption() {
        noVenueText.setVisibility(View.GONE);
        // Restores the clickability that startDownload cleared.
        downloadLayout.setClickable(true);
        downloadImage.setVisibility(View.VISIBLE);
        downloadTitle.setVisibility(View.VISIBLE);
        // The title reads as venue.getName() + " - " + universe.getName(), matching the row titles in
        // OfflineVenueAdapter.
        String text = String.format(getResources().getString(R.string.download), venue.getName() + " - " + universe.getName());
        downloadTitle.setText(text);

        downloadLayout.setOnClickListener((v) -> {
            startDownload(venue, universe);
        });
    }

    @Override
    public void onListChanged() {
        refreshState();
    }
}
