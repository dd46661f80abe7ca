/*
 * Robolectric tests for MapActivity's offline features, run against the server that AppRun starts,
 * with the activity built through setup. start waits for the map and the offline banner, then
 * registers venue enter and exit listeners that append to events. moveTo clears events and waits
 * on them after each camera move. The helpers download venue1 through a separate
 * OfflineRegionDownloader and then change it on the server, so entering the venue finds the stored
 * region outdated and shows the banner. stop deletes the regions and shuts down both downloaders
 * before destroying the activity and the server.
 */
package io.pellatro.app;

import static io.pellatro.app.offline.OfflineManagementActivityTest.deleteRegions;
import static io.pellatro.app.offline.OfflineManagementActivityTest.field;
import static io.pellatro.app.offline.OfflineManagementActivityTest.shutdown;
import static io.pellatro.app.offline.OfflineManagementActivityTest.venue1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.config.PellatroConfiguration;
import io.pellatro.app.offline.OfflineManagementActivity;
import io.pellatro.mapwizesdk.api.DownloadRegion;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.PellatroException;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import stubserver.ApiStubServer;

/** MapActivity's offline features: the drawer's offline entry and the update banner on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityOfflineTest {

    /**
     * This point lies in venue1. Moving the camera here at zoom 18 fires the enter listener.
     */
    private static final LatLng VENUE1 = new LatLng(45.0001797, 5.0003811);

    private ApiStubServer server;
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    /**
     * This downloader is built on the same configuration as the app. The banner tests rely on the
     * activity seeing the regions downloaded through it.
     */
    private final OfflineRegionDownloader downloader = new OfflineRegionDownloader(PellatroConfiguration.getInstance());
    /**
     * The map listeners append "enter" or "exit" here. moveTo clears the list before each move.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        controller = Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
        activity = controller.get();
        // banner() reads the private offlineView field by reflection. This wait therefore also
        // holds until that field has been set.
        AppRun.waitFor(() -> activity.pellatroMap != null && banner() != null);
        activity.pellatroMap.addOnVenueEnterListener(new io.pellatro.mapwizesdk.map.MapController.OnVenueEnterListener() {
            @Override
            public void onVenueEnter(Venue venue) {
                events.add("enter");
            }

            @Override
            public void onVenueWillEnter(Venue venue) {
            }

            @Override
            public void onVenueEnterError(Venue venue, Throwable throwable) {
            }
        });
        activity.pellatroMap.addOnVenueExitListener(venue -> events.add("exit"));
    }

    @After
    public void stop() throws Exception {
        // Regions are deleted after every test, so the next test starts with no download and
        // outdated() sees only its own region.
        deleteRegions(downloader);
        shutdown(downloader);
        shutdown(field(field(activity, "offlineView"), "offlineManager"));
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private void moveTo(LatLng target, String event) throws Exception {
        events.clear();
        // events is cleared first, so a stale event from an earlier move cannot satisfy the wait.
        activity.pellatroMap.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(target, 18));
        AppRun.waitFor(() -> events.contains(event));
    }

    /** Shows the banner on entering venue1; entering fires two update checks (venue and universe): let both answer. */
    private void enterUntilTheBannerShows() throws Exception {
        moveTo(VENUE1, "enter");
        AppRun.waitFor(() -> banner().getVisibility() == View.VISIBLE);
        // Seeing the banner does not mean both update checks have answered. drainApi waits for
        // them, so a late answer cannot change the banner during the next step.
        AppRun.drainApi();
    }

    private View banner() {
        try {
            return (View) field(activity, "offlineView");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Downloads venue1 as the offline screen does, then changes it on the server. */
    private void downloadThenChangeVenue1() throws Exception {
        Venue venue = venue1();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // Success completes the future with true and failure with false. waitFor only sees that
        // the future is done, and the assertion then tells the two outcomes apart.
        downloader.downloadRegionAsync(venue, venue.getItems().get(0), new OfflineRegionDownloader.DownloadListener() {
            @Override
            public void onSuccess(DownloadRegion region) {
                done.complete(true);
            }

            @Override
            public void onProgress(DownloadRegion region, int progress) {
            }

            @Override
            public void onFailure(DownloadRegion region, PellatroException e) {
                done.complete(false);
            }
        });
        AppRun.waitFor(done::isDone);
        assertTrue(done.get());
        Thread.sleep(5);
        server.touchVenue("venue1");
    }

    private boolean outdated() throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // Only the first stored region is checked. In these tests that region is the single venue1
        // download.
        downloader.checkRegionStatus(downloader.getOfflineRegions().get(0), answer::complete);
        AppRun.waitFor(answer::isDone);
        return answer.get();
    }

    @Test
    public void theDrawerOfflineEntryOpensTheOfflineScreenWithTheCurrentVenue() throws Exception {
        moveTo(VENUE1, "enter");

        // Under Robolectric the click launches nothing. The intended start is read back from the
        // activity's shadow.
        activity.findViewById(R.id.offlineMapItemLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        assertEquals(OfflineManagementActivity.class.getName(), intent.getComponent().getClassName());
        Venue venue = intent.getParcelableExtra("venue");
        Universe universe = intent.getParcelableExtra("universe");
        assertEquals("venue1", venue.getId());
        assertEquals(activity.pellatroMap.getUniverse(), universe);
        // The screen is built from the same intent, to check that its title joins the venue and
        // universe names with " - ".
        OfflineManagementActivity screen = Robolectric.buildActivity(OfflineManagementActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.download, venue.getName() + " - " + universe.getName()),
                ((TextView) screen.findViewById(R.id.download_title_view)).getText().toString());
    }

    @Test
    public void enteringAChangedDownloadedVenueShowsTheBannerAndCloseOrLeavingHidesIt() throws Exception {
        downloadThenChangeVenue1();

        enterUntilTheBannerShows();
        // Closing the banner hides it at once, without running the looper.
        banner().findViewById(R.id.close_image_view).performClick();
        assertEquals(View.GONE, banner().getVisibility());

        // Leaving and then re-entering shows the banner again after a close. Leaving while the
        // banner shows must hide it.
        moveTo(new LatLng(46, 6), "exit");
        enterUntilTheBannerShows();
        moveTo(new LatLng(46, 6), "exit");
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void theBannerUpdateButtonUpdatesTheRegionHidesTheBannerAndRefreshesTheMap() throws Exception {
        downloadThenChangeVenue1();
        enterUntilTheBannerShows();
        events.clear();

        // Updating must hide the banner and leave the region no longer outdated. It must also
        // re-enter the venue, which is how the map refresh shows up in events after they were
        // cleared.
        banner().findViewById(R.id.update_text_view).performClick();
        AppRun.waitFor(() -> banner().getVisibility() == View.GONE);

        assertFalse(outdated());
        AppRun.waitFor(() -> events.contains("enter"));
    }
}
