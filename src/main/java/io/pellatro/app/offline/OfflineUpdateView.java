package io.pellatro.app.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.g2;
import io.pellatro.mapwizesdk.api.h2;
import io.pellatro.mapwizesdk.api.j2;

/**
 * Small banner with close and update actions. setListener must be called before any click or
 * callback, since listener is used without a null check.
 */
public class OfflineUpdateView extends ConstraintLayout {

    public interface OfflineUpdateListener {
        void onUpdateRequested();
        void onUpdateFailed();
        void onUpdateSucceeded();
        void onClose();
    }

    private ImageView closeButton;
    private TextView updateText;
    private h2 offlineManager;
    private OfflineUpdateListener listener;

    public OfflineUpdateView(Context context) {
        super(context);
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
        // Built the same way as in OfflineManagementActivity.
        offlineManager = new h2(f.b.a.f.a_2.a());
    }

    public void setListener(OfflineUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Runs offlineManager.a for the venue and universe. Progress shows as a percentage, e.g. 42
     * shows "42%". All callbacks are posted to the main thread.
     */
    public void checkForUpdate(Venue venue, Universe universe) {
        offlineManager.a(venue, universe, new h2.f_2() {
            @Override
            public void a(j2 offlineRegion) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onUpdateSucceeded();
                    updateText.setText(getResources().getString(R.string.pellatro_offline_venue_update_available));
                });
            }

            @Override
            public void a(j2 offlineRegion, int progress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateText.setText(progress + "%");
                });
            }

            @Override
            public void a(j2 offlineRegion, g2 exception) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onUpdateFailed();
                    updateText.setText(getResources().getString(R.string.pellatro_offline_venue_update_available));
                });
            }
        });
    }

}
