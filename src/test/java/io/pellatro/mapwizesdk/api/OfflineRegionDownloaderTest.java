/*
 * Exercises OfflineRegionDownloader end to end through downloadRegionAsync with a Download
 * listener, getOfflineRegions, checkRegionStatus and deleteRegion. Results are read back through
 * the API's OfflineDatabase and from the unzipped layer files under the app's files directory.
 * Each test starts a fresh ApiStubServer on the stubserver.port property, makes a new downloader
 * and fetches venue1. Afterwards every region is deleted and the downloader's executor is stopped.
 * Answers become futures that await() completes by running the main looper, because the downloader
 * posts its answers there. One test removes both the network and the server and reads venues,
 * content, search and directions back from the device.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.config.PellatroConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiStubServer;

/**
 * The offline downloads through OfflineRegionDownloader's public calls, as the offline screen makes
 * them, against the stub server (pom: pellatro.serverUrl) and the Mapbox stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRegionDownloaderTest {

    private ApiStubServer server;
    private OfflineRegionDownloader downloader;
    private Venue venue;
    /**
     * Built locally with id univ1, so stored regions and cache rows are looked up under the keys
     * venue1 and univ1.
     */
    private final Universe universe = new Universe("univ1", "Main");

    @Before
    public void startServer() throws Exception {
        server = new ApiStubServer();
        server.start(Integer.getInteger("stubserver.port"));
        downloader = new OfflineRegionDownloader(PellatroConfiguration.getInstance());
        // Answer.get() blocks for up to ten seconds, so venue is set before any test body runs.
        PellatroApiTest.Answer<List<Venue>> venues = new PellatroApiTest.Answer<>();
        ApiRegistry.getApi().getVenues(new VenueQuery.Builder().venueIds(Arrays.asList("venue1")).build(), venues);
        venue = venues.get().get(0);
    }

    @After
    public void removeRegionsAndStop() throws Exception {
        // The configuration and its database outlive a test in the sandbox: leave them empty.
        for (DownloadRegion region : downloader.getOfflineRegions()) {
            remove(region);
        }
        // The private executor is stopped so the downloader's worker thread ends with the test
        // rather than lingering into the next one.
        Field executor = OfflineRegionDownloader.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(downloader)).shutdown();
        server.shutdown();
    }

    @Test
    public void downloadReportsProgressAndStoresContentAndTiles() throws Exception {
        Download download = download(universe);
        // await() throws an ExecutionException if onFailure was called, or a TimeoutException if
        // twenty seconds pass with no answer.
        DownloadRegion region = await(download.done);
        assertEquals("venue1", region.getVenue().getId());
        assertFalse(download.progress.isEmpty());
        assertTrue(downloader.hasRegion(venue, universe));

        // Layer zips for zooms above minZoom 16 and below tilesMaxZoom 20, unzipped under files/layers.
        File layerDir = new File(context().getFilesDir(), "layers/layer-plan-0");
        for (int z = 17; z <= 19; z++) {
            assertTrue("zoom " + z, new File(layerDir, String.valueOf(z)).isDirectory());
        }
        assertFalse(new File(layerDir, "20").exists());
        // A stored layer keeps its own tilesMaxZoom.
        for (Layer2 layer : cache().getLayers("venue1", "univ1")) {
            if (layer.getLayerId().equals("layer-plan-0")) {
                assertEquals(Integer.valueOf(20), layer.getTilesMaxZoom());
            }
        }
    }

    @Test
    public void downloadedRegionsAreListed() throws Exception {
        await(download(universe).done);
        List<DownloadRegion> regions = downloader.getOfflineRegions();
        assertEquals(1, regions.size());
        assertEquals(venue.getName(), regions.get(0).getVenue().getName());
        assertEquals("univ1", regions.get(0).getUniverse().getId());
        // The listed region reports a zoom range of 16 to 23, wider than the 17 to 19 tile
        // directories the first test finds.
        assertEquals(16, regions.get(0).getMinZoom());
        assertEquals(23, regions.get(0).getMaxZoom());
    }

    @Test
    public void updateCheckSeesAChangeOnlyAfterTheVenueChanged() throws Exception {
        DownloadRegion region = await(download(universe).done);
        // Right after the download the stored region matches the server, so the check reports no
        // change, and touching the venue flips the answer to true.
        assertFalse(check(region));
        server.touchVenue("venue1");
        assertTrue(check(region));
    }

    @Test
    public void updateDownloadsAgainAfterAChange() throws Exception {
        DownloadRegion region = await(download(universe).done);
        // Before any change the stored region answers, on the main thread like every answer.
        Download again = download(universe);
        await(again.done);
        assertTrue(again.onMain);
        // The stored timestamp before the update; the 5 ms sleep lets the clock move on so the
        // updated timestamp can be strictly greater.
        long first = cache().getOfflineRegionTimestamp("venue1", "univ1");
        Thread.sleep(5);
        server.touchVenue("venue1");

        // The update uses the same downloadRegionAsync call with the region's universe; after the
        // change it fetches anew and reports progress again.
        Download update = download(region.getUniverse());
        await(update.done);
        assertFalse(update.progress.isEmpty());
        assertTrue(cache().getOfflineRegionTimestamp("venue1", "univ1") > first);
        assertFalse(check(region));
        // The update replaces the stored region, so the list still holds exactly one.
        assertEquals(1, downloader.getOfflineRegions().size());
    }

    @Test
    public void removeClearsRowsAndLayerFiles() throws Exception {
        DownloadRegion region = await(download(universe).done);
        remove(region);
        assertTrue(downloader.getOfflineRegions().isEmpty());
        assertNull(downloader.findRegion(venue, universe));
        assertTrue(cache().getLayers("venue1", "univ1").isEmpty());
        assertNull(cache().getPlace("place-room-101"));
        // Removal deletes both the unzipped layer directory and the venue1 directory under the
        // files directory, not just the database rows.
        assertFalse(new File(context().getFilesDir(), "layers/layer-plan-0").exists());
        assertFalse(new File(context().getFilesDir(), "venue1").exists());
    }

    @Test
    public void withoutNetworkVenuesAndDirectionsComeFromTheDevice() throws Exception {
        await(download(universe).done);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the finally block can restore it; left null, later tests
        // in the same sandbox would see no network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network and the server shut, every answer below must come from what the
        // download stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.shutdown();
        try {
            CacheAwareVenueApi venueApi = new CacheAwareVenueApi(PellatroConfiguration.getInstance());
            PellatroApiTest.Answer<VenueFeatures> venues = new PellatroApiTest.Answer<>();
            venueApi.getVenues(new VenueQuery.Builder().build(), false, false, venues);
            assertEquals("venue1", venues.get().getFeatureCollection().features().get(0).getStringProperty("_id"));
            PellatroApiTest.Answer<VenueData> data = new PellatroApiTest.Answer<>();
            venueApi.getVenueData("venue1", false, false, data);
            // The first direction mode of univ1 comes from the stored venue data and is reused for
            // the offline directions request.
            DirectionMode walk = data.get().getDirectionModes().get("univ1").get(0);
            PellatroApiTest.Answer<VenueContent> content = new PellatroApiTest.Answer<>();
            venueApi.getVenueContent("venue1", "univ1", 1.0, false, false, content);
            assertFalse(content.get().getItems().isEmpty());

            PellatroApi api = ApiRegistry.getApi();
            PellatroApiTest.Answer<Place> from = new PellatroApiTest.Answer<>();
            api.getPlace("place-entrance", from);
            PellatroApiTest.Answer<Place> to = new PellatroApiTest.Answer<>();
            api.getPlace("place-room-101", to);
            PellatroApiTest.Answer<List<PlaceListProvider>> hits = new PellatroApiTest.Answer<>();
            api.search(new SearchRequest.SearchRequestBuilder().setQuery("meeting").setVenueId("venue1").setUniverseId("univ1").build(), hits);
            List<String> ids = new ArrayList<>();
            for (PlaceListProvider hit : hits.get()) {
                ids.add(((Place) hit).getId());
            }
            assertTrue(ids.contains("place-room-101"));
            // Twenty results at most: a venue and twenty placelists leave no room for places.
            for (int i = 0; i < 20; i++) {
                // Each placelist is searchable, belongs to venue1 and univ1, has no places, and is
                // stored straight into the cache.
                cache().insertPlacelist("venue1", "univ1", new JSONObject("{\"_id\":\"list-" + i + "\",\"venueId\":\"venue1\",\"name\":\"List\",\"alias\":\"list\","
                        + "\"translations\":[],\"placeIds\":[],\"isSearchable\":true,\"search\":\"list\"}"));
            }
            // Every hit returned here must be something other than a Place, which is what the
            // twenty-result limit above predicts.
            for (PlaceListProvider hit : cache().search(new SearchRequest.SearchRequestBuilder().setVenueId("venue1").setUniverseId("univ1").build())) {
                assertFalse(hit instanceof Place);
            }
            PellatroApiTest.Answer<List<Place>> toilets = new PellatroApiTest.Answer<>();
            api.getPlacelistPlaces("list-toilets", toilets);
            // list-toilets comes from the downloaded content, not from the inserted lists, and
            // resolves to two places offline.
            assertEquals(2, toilets.get().size());

            PellatroApiTest.Answer<Direction> direction = new PellatroApiTest.Answer<>();
            api.getDirections(from.get(), to.get(), walk, direction);
            List<Route> routes = direction.get().getRoutes();
            assertEquals(0.0, routes.get(0).getFloor(), 0);
            assertEquals(1.0, routes.get(routes.size() - 1).getFloor(), 0);
            assertTrue(direction.get().getDistance() > 0);
        } finally {
            // Restores the saved network even if an assertion failed, so later tests are not left
            // offline.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void serverErrorReachesTheListenerAsAFailure() throws Exception {
        // The server does not know this universe id, so the download fails and must leave no
        // region behind.
        Download download = download(new Universe("no-such-universe", ""));
        try {
            await(download.done);
            throw new AssertionError("download succeeded");
        } catch (ExecutionException e) {
            // The PellatroException passed to onFailure arrives as the cause of the
            // ExecutionException thrown by future.get.
            assertTrue(e.getCause() instanceof PellatroException);
        }
        assertTrue(downloader.getOfflineRegions().isEmpty());
    }

    private static Context context() {
        return PellatroConfiguration.getInstance().getContext();
    }

    /**
     * The cast throws ClassCastException if the registered API is not a CachedApiService.
     */
    private static OfflineDatabase cache() {
        return ((CachedApiService) ApiRegistry.getApi()).getCache();
    }

    private Download download(Universe u) {
        Download download = new Download();
        // Returns at once; the Download listener gathers progress later and completes its done
        // future on success or failure.
        downloader.downloadRegionAsync(venue, u, download);
        return download;
    }

    private boolean check(DownloadRegion region) throws Exception {
        CompletableFuture<Boolean> outdated = new CompletableFuture<>();
        // The status callback completes the future with true when the venue has changed since the
        // download; get waits up to ten seconds.
        downloader.checkRegionStatus(region, outdated::complete);
        return outdated.get(10, TimeUnit.SECONDS);
    }

    private void remove(DownloadRegion region) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        downloader.deleteRegion(region, () -> done.complete(true));
        await(done);
    }

    /** Waits for a result that the downloader posts to the main looper, running the looper meanwhile. */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // Twenty-second deadline. Each pass runs the queued main-looper tasks, then sleeps 5 ms so
        // the downloader's worker can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // With a zero timeout this returns at once: the result, an ExecutionException for a
        // failure, or a TimeoutException if the deadline passed first.
        return future.get(0, TimeUnit.SECONDS);
    }

    /**
     * Callbacks may come from another thread, so the progress list is copy-on-write and onMain is
     * volatile.
     */
    static class Download implements OfflineRegionDownloader.DownloadListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CompletableFuture<DownloadRegion> done = new CompletableFuture<>();
        volatile boolean onMain;

        @Override
        public void onSuccess(DownloadRegion region) {
            // Records whether success was delivered on the main looper, which the update test
            // asserts.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done.complete(region);
        }

        @Override
        public void onProgress(DownloadRegion region, int percent) {
            progress.add(percent);
        }

        @Override
        public void onFailure(DownloadRegion region, PellatroException e) {
            done.completeExceptionally(e);
        }
    }
}
