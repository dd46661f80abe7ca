/*
 * Builds an attribution dialog from a layout and shows it. Four link rows each open a fixed web
 * page in the same way: they first pin the view intent to one named package and, if no activity
 * matches, retry with the package cleared so any handler of the link may open it. The telemetry
 * row opens a second, independent consent dialog and then dismisses the attribution dialog through
 * the static field. That field is written before the dialog is shown, so it is set by the time any
 * row can be clicked.
 */
package io.pellatro.mapwizesdk.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.Mapbox;

import io.pellatro.mapwizesdk.R;

class AttributionDialog {

    /**
     * Shared across calls. A second showAttribution replaces it, so the telemetry row of an older
     * open dialog dismisses the one created last.
     */
    static AlertDialog dialog;

    static void showAttribution(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, so the inflated view is used directly as the dialog's content
        // through setView below.
        View view = layoutInflater.inflate(R.layout.attribution_layout, null);
        TextView mapboxLinkTv = view.findViewById(R.id.mapbox_link_tv);
        mapboxLinkTv.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/about/maps/"));
            // NEW_TASK lets startActivity run from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets one package first; the catch below covers devices without it.
            intent.setPackage("com.android.chrome");
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Clearing the package lets the system resolve any activity for the view intent. A
                // failure here is not caught and reaches the click handler.
                intent.setPackage(null);
                view.getContext().startActivity(intent);
            }
        });

        TextView openStreetMapLinkTv = view.findViewById(R.id.openstreetmap_link_tv);
        openStreetMapLinkTv.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/about/"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setPackage(null);
                view.getContext().startActivity(intent);
            }
        });

        TextView openMapTileLinkTv = view.findViewById(R.id.openmaptile_link_tv);
        openMapTileLinkTv.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openmaptiles.org"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setPackage(null);
                view.getContext().startActivity(intent);
            }
        });

        TextView vendorLinkTv = view.findViewById(R.id.pellatro_link_tv);
        vendorLinkTv.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sdk-vendor.example/"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setPackage(null);
                view.getContext().startActivity(intent);
            }
        });

        TextView telemetryLinkTv = view.findViewById(R.id.telemetry_link_tv);
        telemetryLinkTv.setOnClickListener((v -> {
            // Shown before dismissing, from the original context rather than from the attribution
            // dialog, so the consent dialog stays up after the attribution dialog closes.
            showTelemetryDialog(context);
            dialog.dismiss();
        }));

        builder.setView(view);
        // Assigned before show(), so the telemetry listener above never sees a dialog from this
        // call that is still unset.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Agree and disagree pass true or false to the Mapbox telemetry opt-in and then close. The neutral button only
     * opens more information. Because the dialog is cancelable, back closes it without calling
     * the telemetry opt-in.
     */
    private static void showTelemetryDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.telemetry_title));
        builder.setMessage(context.getResources().getString(R.string.telemetry_message));
        builder.setCancelable(true);
        // Uses the outer context with NEW_TASK, the same pin-then-fallback pattern as the
        // attribution links.
        builder.setNeutralButton(context.getResources().getString(R.string.telemetry_more_info), (dialog1, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/telemetry/"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setPackage(null);
                context.startActivity(intent);
            }
        });

        builder.setPositiveButton(context.getResources().getString(R.string.telemetry_agree), (dialog12, which) -> {
            Mapbox.getTelemetry().setUserTelemetryRequestState(true);
            dialog12.cancel();
        });
        builder.setNegativeButton(context.getResources().getString(R.string.telemetry_disagree), (dialog13, which) -> {
            Mapbox.getTelemetry().setUserTelemetryRequestState(false);
            dialog13.cancel();
        });
        builder.create().show();
    }
}
