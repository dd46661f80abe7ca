/*
 * A small widget offering to refresh a venue. Its close icon and update text forward taps to an
 * OfflineUpdateListener, and downloadUpdate runs the download through its own
 * OfflineRegionDownloader. A tap on the text does not download anything by itself; it reports
 * onUpdateRequested, and a download starts only when downloadUpdate is called. setListener must be
 * called before any tap or downloadUpdate, because each of these paths calls the listener
 * directly.
 */
package io.pellatro.app.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.PellatroConfiguration;
import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.PellatroException;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.DownloadRegion;

public class OfflineUpdateView extends ConstraintLayout {

    /**
     * onUpdateRequested fires on a tap of the update text and onClose on the close icon.
     * onUpdateSucceeded and onUpdateFailed report the outcome of downloadUpdate.
     */
    public interface OfflineUpdateListener {
        void onUpdateRequested();
        void onUpdateFailed();
        void onUpdateSucceeded();
        void onClose();
    }

    private ImageView closeButton;
    private TextView updateText;
    private OfflineRegionDownloader offlineManager;
    private OfflineUpdateListener listener;

    public OfflineUpdateView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout to the view, so the findViewById
        // calls in initViews find the close icon and the text.
        inflate(context, R.layout.offline_widget_layout, this);
        initViews();
    }

    private void initViews() {
        closeButton = findViewById(R.id.close_image_view);
        closeButton.setOnClickListener(view -> {
            listener.onClose();
        });
        updateText = findViewById(R.id.update_text_view);
        updateText.setOnClickListener(view -> {
            listener.onUpdateRequested();
        });
        // Each widget builds its own downloader from the shared configuration instance rather than
        // receiving one.
        offlineManager = new OfflineRegionDownloader(PellatroConfiguration.getInstance());
    }

    public void setListener(OfflineUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the venue and universe again. Progress shows as a percentage, e.g. 42
     * shows "42%". All callbacks are posted to the main thread.
     */
    public void downloadUpdate(Venue venue, Universe universe) {
        offlineManager.downloadRegionAsync(venue, universe, new OfflineRegionDownloader.DownloadListener() {
            @Override
            public void onSuccess(DownloadRegion offlineRegion) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onUpdateSucceeded();
                    // After success the text returns to the update-available string, the same as
                    // after failure; only the listener call tells the two outcomes apart.
                    updateText.setText(getResources().getString(R.string.pellatro_offline_venue_update_available));
                });
            }

            @Override
            public void onProgress(DownloadRegion offlineRegion, int progress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateText.setText(progress + "%");
                });
            }

            @Override
            public void onFailure(DownloadRegion offlineRegion, PellatroException exception) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The listener is told before the text is reset, mirroring the success path.
                    listener.onUpdateFailed();
                    updateText.setText(getResources().getString(R.string.pellatro_offline_venue_update_available));
                });
            }
        });
    }

}
