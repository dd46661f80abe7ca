/*
 * Runs as a single JUnit test so the build can start it by name. It waits until the map exists
 * and, after the location fix, until a venue has been entered. It then gives the window a fixed
 * 480×800 layout, prints the view tree from AppRun.viewTree, and renders the window through
 * Robolectric's native graphics into a bitmap written as PNG. The server is shut down in finally,
 * so it stops even when a wait or the drawing fails.
 */
package io.pellatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiStubServer;

/**
 * Starts the app the way its host does: the API stand-in server on a local port (the build points
 * the app's server setting at it), the launcher intent to SplashActivity, then the MapActivity it
 * opens, with the device placed at the sample venue. Prints the main screen's view tree and saves
 * target/screenshots/main.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStubServer server = AppRun.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The launcher intent comes from the package manager, so the manifest's launcher entry
            // decides which activity it names.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, next).setup();
            MapActivity activity = controller.get();
            AppRun.waitFor(() -> activity.pellatroMap != null);
            // The device's position: a GPS fix at the sample venue, which the map then shows.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.0001797);
            fix.setLongitude(5.0003811);
            // Unlike simulateFix in MapActivityTest, only the wall-clock time is set here, not the
            // elapsed-realtime nanos.
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // A venue is awaited so that the drawing shows the venue loaded, not an empty map.
            AppRun.waitFor(() -> activity.pellatroMap.getVenue() != null);

            View root = activity.getWindow().getDecorView();
            // Measure and layout use EXACTLY specs of 480×800, and the bitmap has the same size,
            // so the drawing fills it exactly.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println(AppRun.viewTree(root));
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/main.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so compress ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            // The activity is torn down inside try, so the server in finally is always the last
            // thing shut down.
            controller.pause().stop().destroy();
        } finally {
            server.shutdown();
        }
    }
}
