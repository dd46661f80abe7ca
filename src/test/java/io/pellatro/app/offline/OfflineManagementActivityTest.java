/*
 * Drives OfflineManagementActivity under Robolectric and checks its views. The activity is opened
 * with an Intent that carries a venue and a universe as extras. The checks cover the no-venue
 * text, the download row and its progress bar, the list of downloaded regions, and the toasts for
 * failed downloads and updates. start() brings up the server through AppRun and fetches venue1.
 * stop() deletes every stored region, stops the worker of the last activity's downloader, and
 * shuts the server unless a test already shut it and set the field to null. Helpers read private
 * fields by reflection and lay out the RecyclerView at a fixed size so its rows exist.
 */
package io.pellatro.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.config.PellatroConfiguration;
import io.pellatro.app.AppRun;
import io.pellatro.app.R;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.DownloadRegion;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueQuery;
import stubserver.ApiStubServer;

/** What the offline screen does, opened with the extras MapActivity puts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineManagementActivityTest {

    /**
     * Tests that shut the server themselves set this to null, so stop() does not shut it a second
     * time.
     */
    private ApiStubServer server;
    private Venue venue;
    private Universe universe;
    /**
     * Holds the last activity opened, and stop() reads its offlineManager field to stop that
     * downloader's executor.
     */
    private OfflineManagementActivity activity;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        venue = venue1();
        // The first item of venue1 is the universe for every test, and the expected download title
        // joins the two names with " - ".
        universe = venue.getItems().get(0);
    }

    @After
    public void stop() throws Exception {
        // A fresh downloader on the shared configuration lists and deletes whatever regions the
        // test stored, so the next test starts with an empty list; this runs before the server is
        // shut.
        deleteRegions(new OfflineRegionDownloader(PellatroConfiguration.getInstance()));
        if (activity != null) {
            shutdown(field(activity, "offlineManager"));
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Blocks up to ten seconds for venue1 from the registered API. A failure surfaces from get()
     * as an ExecutionException, and an empty result list throws from get(0).
     */
    public static Venue venue1() throws Exception {
        CompletableFuture<List<Venue>> venues = new CompletableFuture<>();
        ApiRegistry.getApi().getVenues(new VenueQuery.Builder().venueIds(Arrays.asList("venue1")).build(), new ResultCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> result) {
                venues.complete(result);
            }

            @Override
            public void onError(Throwable t) {
                venues.completeExceptionally(t);
            }
        });
        return venues.get(10, TimeUnit.SECONDS).get(0);
    }

    /**
     * getDeclaredField only looks at the owner's exact class, so a field inherited from a
     * superclass is not found and NoSuchFieldException is thrown.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The downloader's worker thread outlives the screen: stop it. */
    public static void shutdown(Object downloader) throws Exception {
        ((ExecutorService) field(downloader, "executor")).shutdown();
    }

    /**
     * Each deletion is awaited on AppRun.waitFor, with the callback's future as its condition,
     * before the loop moves to the next region.
     */
    public static void deleteRegions(OfflineRegionDownloader downloader) throws Exception {
        for (DownloadRegion region : downloader.getOfflineRegions()) {
            CompletableFuture<Boolean> done = new CompletableFuture<>();
            downloader.deleteRegion(region, () -> done.complete(true));
            AppRun.waitFor(done::isDone);
        }
    }

    /**
     * Assigns the field as well, which stop() relies on; setup() takes the activity through
     * create, start and resume before returning it.
     */
    private OfflineManagementActivity open(Venue v, Universe u) {
        Intent intent = new Intent();
        intent.putExtra("venue", v);
        intent.putExtra("universe", u);
        activity = Robolectric.buildActivity(OfflineManagementActivity.class, intent).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.downloaded_recycler_view);
        // A RecyclerView that is never measured and laid out has no child views, so getChildAt(0)
        // would return null; an exact 480 by 800 pass makes it bind its visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Starts a download from the current-venue row and waits until the list holds one region,
     * which is the state the update and remove tests build on.
     */
    private void download() throws Exception {
        activity.findViewById(R.id.download_current_layout).performClick();
        AppRun.waitFor(() -> list().getAdapter().getItemCount() == 1);
    }

    @Test
    public void withoutAVenueItSaysNoVenueIsDisplayed() {
        // No extras at all, so the activity gets neither a venue nor a universe.
        activity = Robolectric.buildActivity(OfflineManagementActivity.class, new Intent()).setup().get();

        assertEquals(activity.getString(R.string.no_venue_is_currently_displayed), text(R.id.no_venue_text));
        assertEquals(View.GONE, activity.findViewById(R.id.download_title_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_offline_venues_text_view).getVisibility());
    }

    @Test
    public void downloadShowsProgressListsTheRegionAndTheVenueIsThenOffline() throws Exception {
        open(venue, universe);
        String title = venue.getName() + " - " + universe.getName();
        assertEquals(activity.getString(R.string.download, title), text(R.id.download_title_view));

        // The bar is checked straight after the click and before any wait, because it is gone
        // again once the download finishes.
        activity.findViewById(R.id.download_current_layout).performClick();
        ProgressBar progress = activity.findViewById(R.id.download_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppRun.waitFor(() -> list().getAdapter().getItemCount() == 1);

        // After completion the bar is hidden but keeps the last progress value it was given.
        assertTrue(progress.getProgress() > 0);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(title, ((TextView) list().getChildAt(0).findViewById(R.id.offline_item_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_offline_venues_text_view).getVisibility());
        assertEquals(activity.getString(R.string.venue_already_offline_placeholder, title), text(R.id.no_venue_text));

        // open() replaces the activity field and stop() reaches only the last activity, so the
        // first activity's downloader worker is stopped here.
        shutdown(field(activity, "offlineManager"));
        // A second activity on the same venue and universe finds the stored region, so it shows
        // the already-offline text and hides the download title.
        open(venue, universe);
        assertEquals(activity.getString(R.string.venue_already_offline_placeholder, title), text(R.id.no_venue_text));
        assertEquals(View.GONE, activity.findViewById(R.id.download_title_view).getVisibility());
    }

    @Test
    public void aFailedDownloadSaysDownloadFailed() throws Exception {
        open(venue, universe);
        // The server stops after the screen is opened, so the screen has its venue but the
        // download itself cannot reach the server.
        server.shutdown();
        server = null;

        activity.findViewById(R.id.download_current_layout).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // A failed download adds no row and leaves the download title shown.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_title_view).getVisibility());
    }

    @Test
    public void updatingAListedRegionSaysUpdatedOrFailed() throws Exception {
        open(venue, universe);
        download();
        // Marks venue1 as changed on the server, so the update has newer content to fetch.
        server.touchVenue("venue1");

        list().getChildAt(0).findViewById(R.id.update_button).performClick();
        // While the update runs, the row's own progress bar is shown.
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.download_progress_bar).getVisibility());
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.update_success, venue.getName()), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next wait is met only by the failure toast, not by the
        // success toast that is still recorded.
        ShadowToast.reset();

        server.shutdown();
        server = null;
        list().getChildAt(0).findViewById(R.id.update_button).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.update_failed, venue.getName()), ShadowToast.getTextOfLatestToast());
        // After a failed update the row still shows its update button.
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.update_button).getVisibility());
    }

    @Test
    public void removeTakesTheRegionOffTheList() throws Exception {
        open(venue, universe);
        download();

        list().getChildAt(0).findViewById(R.id.remove_button).performClick();
        // Removal finishes asynchronously, so the test waits for the adapter count to reach zero
        // before checking the empty-state views.
        AppRun.waitFor(() -> list().getAdapter().getItemCount() == 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_offline_venues_text_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_title_view).getVisibility());
    }
}
