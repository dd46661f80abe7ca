/*
 * Downloads, verifies and deletes offline copies of a venue-and-universe pair. downloadRegionAsync
 * queues work on a single-thread executor. Each run first blocks until the Mapbox offline database
 * holds at least one region, creating a whole-world region when it is empty. It then fetches venue
 * content, places, metadata and GeoJSON, diffs layers against the stored ones, downloads and
 * unzips new layer archives, rewrites the database rows and copies the unzipped files into the
 * layers folder. Progress, success and failure are posted to the main looper.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import app.config.PellatroConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineRegionDownloader {
    private Context context;
    private OfflineDatabase regionStore;
    /**
     * One worker thread: queued downloads run one after another, and the blocking wait in
     * ensureNoOfflineRegions ties up only this thread.
     */
    private ExecutorService executor;
    private String mapId;
    private PellatroHttpApi remoteStore;
    private VenueDownloader dataFetcher;





    /**
     * @param configuration Variable used to query venue's data
     */
    public OfflineRegionDownloader(PellatroConfiguration configuration) {
        this.context = configuration.getContext();
        this.mapId = configuration.getStyleUrl();
        // The registry result is cast without a check, so a configuration whose API is not a
        // CachedApiService fails here with ClassCastException.
        CachedApiService apiService = (CachedApiService) ApiRegistry.getApiFor(configuration);
        regionStore = apiService.getCache();
        remoteStore = apiService.getRemote();
        dataFetcher = new VenueDownloader(configuration);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Download the offline region for a venue and universe. The listener is notified when the region is downloaded.
     * <p>
     * This method will download the mapbox map tiles and all the layers specific to the venue and universe including
     * grapihcs, places and direction information
     *
     * @param venue the venue you want to download
     * @param universe   the universe to download
     */
    public void downloadRegionAsync(final Venue venue, final Universe universe, DownloadListener listener) {
        // Every async download uses zooms 16 to 23, so a stored region for the same pair with a
        // different range makes downloadRegion report a failure.
        final int DEFAULT_MIN_ZOOM = 16;
        final int DEFAULT_MAX_ZOOM = 23;

        executor.submit(() -> downloadRegion(venue, universe, DEFAULT_MIN_ZOOM, DEFAULT_MAX_ZOOM, listener));
    }


    /**
     * Find a local offline region that match the venue and universe
     *
     * @param v Venue to look for
     * @param u    Universe to look for
     * @return null if not found or DownloadRegion instance if found
     */
    public DownloadRegion findRegion(Venue v, Universe u) {
        // Matches on venue id and universe id only, not on zoom; hasRegion treats a null result as
        // absent.
        return regionStore.getOfflineRegion(v.getId(), u.getId());
    }

    /**
     * This method will delete the given region
     *
     * This method will clear the cached layers as well as remove all layers, venues, places, directions informations
     *
     * @param region       the DownloadRegion entity
     * @param completionCallback the callback to call when the deletion is done
     */
    public void deleteRegion(final DownloadRegion region, final CompletionCallback completionCallback) {
        // Runs on its own new thread, not on the download executor. The completion callback is
        // posted to the main looper after all three steps.
        new Thread(() -> {
            // Layer caches are cleared by layer id before the venue-universe rows are removed, so
            // the ids are read from the store first.
            List<Layer2> layers = regionStore.getLayers(region.getVenue().getId(), region.getUniverse().getId());
            for (Layer2 layer : layers) {
                LayerCacheCleaner.clearLayerCache(context, layer.getLayerId());
            }

            regionStore.removeVenueUniverse(region.getVenue().getId(), region.getUniverse().getId(), true);
            regionStore.deleteVenueContent(region.getVenue().getId(), region.getUniverse().getId());

            new Handler(Looper.getMainLooper()).post(completionCallback::onComplete);
        }).start();
    }




    public void checkRegionStatus(final DownloadRegion offlineRegion, final VerificationCallback resolve) {
        // updatedAt is the timestamp downloadRegion stored with new Date().getTime(). The server
        // is asked whether the venue changed since then.
        final long updatedAt = regionStore.getOfflineRegionTimestamp(offlineRegion.getVenue().getId(), offlineRegion.getUniverse().getId());

        remoteStore.checkVenueChanged(offlineRegion.getVenue(), offlineRegion.getUniverse(), updatedAt, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                resolve.onVerified(value);
            }

            @Override
            public void onError(Throwable throwable) {
                // Any error is reported as false, which is also the answer for an unchanged venue.
                resolve.onVerified(false);
            }
        });
    }

    /**
     * The same check as checkRegionStatus, but it returns directly through VenueDownloader for use
     * on the executor thread, and its errors propagate as PellatroException.
     */
    private boolean needsUpdate(DownloadRegion offlineRegion) throws PellatroException {
        final long updatedAt = regionStore.getOfflineRegionTimestamp(offlineRegion.getVenue().getId(), offlineRegion.getUniverse().getId());

        return dataFetcher.hasVenueChanged(offlineRegion.getVenue(), offlineRegion.getUniverse(), updatedAt);
    }


    public boolean hasRegion(final Venue v, final Universe u) {
        return findRegion(v, u) != null;
    }

    /**
     * @return the list of all downloaded region
     */
    public List<DownloadRegion> getOfflineRegions() {
        return regionStore.getAllOfflineRegions();
    }


    /**
     * Runs on the executor thread. Everything is fetched and unzipped before the first database
     * write, removeVenueUniverse, so a failure before that point leaves the previous region's rows
     * untouched.
     */
    private void downloadRegion(final Venue venue, Universe universe, int zoomMin, int zoomMax, DownloadListener listener) {
        DownloadRegion region = new DownloadRegion(venue, universe, zoomMin, zoomMax);
        ProgressState progress = new ProgressState();

        // All three folders are created up front. layers_zip and layers_tmp are deleted again in
        // the finally block whatever the outcome, while layers keeps the installed files.
        String oldZipFolderPath = this.ensureZipDirectory(context);
        String zipFolderPath = this.ensureTempDirectory(context);
        String layerFolderPath = this.ensureLayersDirectory(context);
        try {

            this.ensureNoOfflineRegions();

            DownloadRegion osr = this.regionStore.getOfflineRegion(venue.getId(), universe.getId());
            // offline region does already exist
            if (osr != null) {
                // An up-to-date region is returned here, on the main thread like every other answer.
                if (osr.getMinZoom() == zoomMin && osr.getMaxZoom() == zoomMax) {
                    // Same zoom range and no server change since the stored timestamp: the stored
                    // region is reported as is and nothing is downloaded. With the same range but
                    // a change, the code falls through and downloads again.
                    if (!this.needsUpdate(region)) {
                        notifySuccess(osr, listener);
                        return;
                    }
                } else {
                    notifyFailure(region, new PellatroException("This offline region already exist with different zoom properties. Please remove the old one before downloading the new one.", new Throwable("Offline region already exists")), listener);
                    return;
                }
            }

            final JSONObject venueContent = dataFetcher.fetchVenueContent(venue, universe);
            // metadataProgress adds 30 + 30 + 10 + 30, reaching 100 after all four fetches.
            progress.metadataProgress += 30;
            notifyProgress(region, progress, listener);

            final JSONArray placeList = dataFetcher.fetchAllVenuePlaces(venue, universe);
            progress.metadataProgress += 30;
            notifyProgress(region, progress, listener);

            final JSONObject venueMetadata = dataFetcher.fetchVenueMetadata(venue);
            progress.metadataProgress += 10;
            notifyProgress(region, progress, listener);

            final List<Floor> floors = this.getFloorMetadata(universe, venueMetadata);

            final JSONArray venueGeoJson = dataFetcher.fetchVenueGeoJson(venue, universe, floors);
            progress.metadataProgress += 30;
            notifyProgress(region, progress, listener);

            // Both diffs read the stored layers before removeVenueUniverse runs, so they compare
            // the server's list with the previous download.
            final List<Layer2> layersToAdd = this.getLayersToAdd(venue, universe, venueContent);
            final List<Layer2> layerToRemove = this.getLayersToRemove(venue, universe, venueContent);

            // The callback overwrites tileProgress with the latest percent rather than adding to
            // it.
            List<String> files = dataFetcher.downloadLayers(context, layersToAdd, zoomMin, zoomMax, percent -> {
                progress.tileProgress = percent;
                notifyProgress(region, progress, listener);
            });
            // Each archive is expanded into layers_tmp and then deleted. The files reach layers
            // only in copyLayerFiles near the end.
            this.unzipLayers(files, zipFolderPath);
            progress.storeProgress += 20;
            notifyProgress(region, progress, listener);

            // replace old offline region data by new one
            this.regionStore.removeVenueUniverse(venue.getId(), universe.getId(), true);
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);


            // The timestamp stored here is what needsUpdate and checkRegionStatus later send as
            // updatedAt.
            this.regionStore.insertOfflineRegion(region.getVenue().getId(), region.getUniverse().getId(), region.getMinZoom(), region.getMaxZoom(), new Date().getTime());
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);

            this.regionStore.insertVenueBundle(region, venueContent,true);
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);

            this.regionStore.insertPlaces(venue.getId(), universe.getId(), placeList);
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);

            this.regionStore.insertVenueMetadata(venueMetadata, venueGeoJson);
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);

            // Stale tile folders are removed before the new files are copied. Stored layer A with
            // template T1 against incoming A with T2 lands in both diff lists, so A's folder is
            // emptied and then refilled.
            this.deleteTileLayers(layerToRemove);
            progress.storeProgress += 10;
            notifyProgress(region, progress, listener);

            this.copyLayerFiles(zipFolderPath, layerFolderPath);
            // storeProgress adds 20 + 10 + 10 + 10 + 10 + 10 + 10 + 30, which is 110 in total.
            progress.storeProgress += 30;
            notifyProgress(region, progress, listener);

            notifySuccess(region, listener);

        } catch (PellatroException | JSONException | RuntimeException e) {
            // Only the cause of the caught exception is kept, not the exception itself. An
            // unchecked exception is reported too, else it would stay in the executor's future.
            notifyFailure(region, new PellatroException("Fail to download offline region " + region, e.getCause()), listener);
        } finally {
            this.cleanUpDirectories(oldZipFolderPath, zipFolderPath);
        }
    }

    private void notifySuccess(DownloadRegion region, DownloadListener listener) {
        // Each notification builds a Handler on the main looper and posts to it, so listener
        // methods run on the main thread after this method has moved on.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(region));
    }

    private void notifyFailure(DownloadRegion region, PellatroException e, DownloadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(region, e));
    }

    private void notifyProgress(DownloadRegion region, ProgressState progress, DownloadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With everything finished and tileProgress at 100, the sum is 100 × 0.2 + 100 × 0.7 +
            // 110 × 0.1 = 101, and Math.min caps it at 100. The fields are read when the runnable
            // runs, so it shows their values at that moment.
            int progressPercent = (int) (progress.metadataProgress * 0.2 + progress.tileProgress * 0.7 + progress.storeProgress * 0.1);
            listener.onProgress(region, Math.min(progressPercent, 100));
        });
    }

    private void cleanUpDirectories(String oldZipFolderPath, String zipFolderPath) {
        FileUtils.deleteRecursive(new File(oldZipFolderPath));
        FileUtils.deleteRecursive(new File(zipFolderPath));
    }

    private void deleteTileLayers(List<Layer2> layers) {
        for (Layer2 layer : layers) {
            // Only layers whose type is "Tiles" have their files/layers/<layerId> folder deleted;
            // other types are skipped.
            if (layer.getType().equals("Tiles")) {
                String path = context.getFilesDir() + "/layers/" + layer.getLayerId();
                FileUtils.deleteRecursive(new File(path));
            }
        }
    }


    private void copyLayerFiles(String zipFolderPath, String layersPath) throws PellatroException {
        try {
            // File.list returns null when the path is not a readable directory, and that case
            // becomes a PellatroException. An empty array copies nothing.
            String[] files = new File(zipFolderPath).list();
            if (files == null) {
                throw new PellatroException("Fail to copy temporary layers", new Throwable("No files found"));
            }
            for (String file : files) {
                // Both folder paths end with "/" (see the ensure methods), so plain concatenation
                // yields a path inside the folder.
                File src = new File(zipFolderPath + file);
                File dest = new File(layersPath + file);
                FileUtils.copyRecursive(src, dest);
            }
        } catch (IOException e) {
            throw new PellatroException("Fail to copy temporary layers", e.getCause());
        }
    }


    private void unzipLayers(List<String> zipFilesPaths, String zipFolderPath) throws PellatroException {
        try {
            for (String path : zipFilesPaths) {
                // Any exception, unchecked ones included, stops the loop. Archives already
                // expanded stay in layers_tmp until the finally cleanup.
                FileUtils.unzip(path, zipFolderPath);
                FileUtils.deleteRecursive(new File(path));
            }
        } catch (Exception e) {
            throw new PellatroException("Fail to unzip layer file", e.getCause());
        }
    }

    /**
     * mkdir creates only the last path element and its result is ignored, so an existing folder is
     * fine.
     */
    private String ensureZipDirectory(Context context) {
        String zipLayerFolderPath = context.getFilesDir() + "/layers_zip/";
        new File(zipLayerFolderPath).mkdir();
        return zipLayerFolderPath;
    }

    private String ensureTempDirectory(Context context) {
        String zipLayerFolderPath = context.getFilesDir() + "/layers_tmp/";
        new File(zipLayerFolderPath).mkdir();
        return zipLayerFolderPath;
    }

    private String ensureLayersDirectory(Context context) {
        String zipLayerFolderPath = context.getFilesDir() + "/layers/";
        new File(zipLayerFolderPath).mkdir();
        return zipLayerFolderPath;
    }

    private List<Floor> getFloorMetadata(Universe universe, JSONObject venueMetadata) throws PellatroException {
        try {
            VenueData data = MapDataJsonParser.parseVenue(venueMetadata.toString());
            // The metadata JSON is serialized again, parsed into VenueData, and the floors of this
            // universe are looked up by universe id.
            return data.getFloorsByUniverse().get(universe.getId());
        } catch (JSONException e) {
            throw new PellatroException("Fail to retrieve floor in metadata", e.getCause());
        }
    }

    private List<Layer2> getLayersToAdd(Venue venue, Universe universe, JSONObject venueContent) throws PellatroException {
        try {
            List<Layer2> existingLayers = this.regionStore.getLayers(venue.getId(), universe.getId());
            List<Layer2> layers = new LinkedList<Layer2>();
            // getJSONArray throws JSONException when "layers" is absent or not an array.
            List<Layer2> f = PellatroJsonParser.parseFloors(venueContent.getJSONArray("layers"));
            for (Layer2 l : f) {
                boolean addLayer = true;
                // An incoming layer is skipped only when a stored layer has the same id and the
                // incoming template is non-null and equal. Example: with stored A at T1, incoming
                // A at T1 is skipped, while A at T2 or with a null template is downloaded again.
                for (Layer2 ll : existingLayers) {
                    if (ll.getLayerId().equals(l.getLayerId())) {
                        if (l.getTilesUrlTemplate() != null && l.getTilesUrlTemplate().equals(ll.getTilesUrlTemplate())) {
                            addLayer = false;
                        }
                    }
                }
                if (addLayer) {
                    layers.add(l);
                }
            }
            return layers;
        } catch (JSONException e) {
            throw new PellatroException("Fail to extract layer from response", e.getCause());
        }
    }

    private List<Layer2> getLayersToRemove(Venue venue, Universe universe, JSONObject venueContent) throws PellatroException {
        try {
            List<Layer2> existingLayers = this.regionStore.getLayers(venue.getId(), universe.getId());
            List<Layer2> layers = new LinkedList<Layer2>();
            List<Layer2> f = PellatroJsonParser.parseFloors(venueContent.getJSONArray("layers"));
            // Mirror of getLayersToAdd: a stored layer is kept only when the incoming list has the
            // same id with an equal non-null template.
            for (Layer2 l : existingLayers) {
                boolean removeLayer = true;
                for (Layer2 ll : f) {
                    if (l.getLayerId().equals(ll.getLayerId())) {
                        if (ll.getTilesUrlTemplate() != null && ll.getTilesUrlTemplate().equals(l.getTilesUrlTemplate())) {
                            removeLayer = false;
                        }
                    }
                }
                if (removeLayer) {
                    layers.add(l);
                }
            }
            return layers;
        } catch (JSONException e) {
            throw new PellatroException("Fail to extract layer from response", e.getCause());
        }
    }


    /**
     * Check if mapbox mbtiles db is empty and, if so, create the world region and wait for it
     */
    private void ensureNoOfflineRegions() throws PellatroException {
        // lock, done and error are created per call and shared with the callbacks, which set done
        // under lock and call notifyAll.
        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicReference error = new AtomicReference();
        this.checkOfflineRegionsEmpty(empty -> {
            if (empty) {
                createWorldRegion(new DownloadWaitCallback(this, lock, done, error));
            } else {
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }
            }
        });


        synchronized (lock) {
            // done is re-checked after every wake-up and before the first wait, so a notify that
            // arrives before waiting starts is not lost.
            while (!done.get()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop waits again until done is set.
                    e.printStackTrace();
                }
            }
        }
        if (error.get() != null) {
            // Only DownloadWaitCallback fills error, always with a PellatroException, which makes
            // the cast hold.
            throw (PellatroException) error.get();
        }

    }

    /**
     * @param callback takes as input if the memory is empty, takes as output
     *                 `true` or `false` if offline database is full or not
     */
    private void checkOfflineRegionsEmpty(final ExistenceCallback callback) {
        OfflineManager offlineManager = OfflineManager.getInstance(context);
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // A null or empty list counts as empty and leads to world-region creation.
                if (offlineRegions == null || offlineRegions.length <= 0) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void onError(String s) {
                // A listing error is treated as empty too, so the world region is created in that
                // case as well.
                callback.onResult(true);
            }
        });
    }

    /**
     * Create offline region for offline database that contain whole planet
     */
    private void createWorldRegion(final OfflineRegionDownloader.DownloadCallback callback) {
        final OfflineManager offlineManager = OfflineManager.getInstance(context);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(-90.0, -180.0));
        boundsBuilder.include(new LatLng(90.0, 180.0));

        LatLngBounds bounds = boundsBuilder.build();


        // Minimum and maximum zoom are both 0.0, so only zoom-0 tiles for the whole globe are
        // requested, at the screen's pixel density.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                mapId, bounds, 0.0, 0.0,
                context.getResources().getDisplayMetrics().density);

        byte[] regionJSONMetadata = null;
        try {
            JSONObject offlineRegionMetadata = new JSONObject();
            offlineRegionMetadata.put("region_name", "world");
            // If building the metadata fails, regionJSONMetadata stays null and is passed on as
            // is.
            regionJSONMetadata = offlineRegionMetadata.toString().getBytes(Charset.defaultCharset());
        } catch (Exception e) {

        }

        // These flags travel through RegionCreateCallback, RegionObserver and
        // RegionDeleteCallback, so repeated status or error events do not repeat success or
        // failure calls.
        final AtomicBoolean failed = new AtomicBoolean(false);
        final AtomicBoolean succeeded = new AtomicBoolean(false);

        offlineManager.createOfflineRegion(definition, regionJSONMetadata, new RegionCreateCallback(this, succeeded, callback, failed));

    }

    /**
     * onSuccess and onFailure are posted to the main thread, except when a stored up-to-date
     * region is returned directly.
     */
    public interface DownloadListener {
        void onSuccess(DownloadRegion region);
        void onProgress(DownloadRegion region, int progress);
        void onFailure(DownloadRegion region, PellatroException e);
    }

    /**
     * metadataProgress and storeProgress accumulate, tileProgress is replaced, and all three are
     * read inside posted runnables.
     */
    private class ProgressState {
        int metadataProgress = 0;
        int tileProgress = 0;
        int storeProgress = 0;
    }


    public interface CompletionCallback {

        void onComplete();
    }

    public interface VerificationCallback {
        /**
         * outdated receives checkVenueChanged's answer, or false when the check fails.
         */
        void onVerified(boolean outdated);
    }

    /**
     * An asynchronous call to check if the given offline database is empty
     */
    private interface ExistenceCallback {
        /**
         * onResult gets true when the Mapbox database lists no region or fails to list.
         */
        void onResult(boolean exist);
    }

    /**
     * An asynchronous call to notify when the offline database is created or not
     */
    interface DownloadCallback {
        void onFailure(Exception exception);

        void onSuccess();
    }
}
