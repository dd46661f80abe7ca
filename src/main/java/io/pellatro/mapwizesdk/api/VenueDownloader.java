/*
 * Downloads a venue's offline data from the configured server with blocking OkHttp calls:
 * metadata, content, paged places, per-floor GeoJSON, a change check, and map-layer zip files
 * written to app storage. The constructor splits the server URL into a scheme, host, port and base
 * path, and methods that build URLs combine these with the API key from the configuration.
 * Requests use the OkHttpClient that ApiRegistry keeps for each configuration and run through
 * FirebasePerfOkHttpClient.execute. Layer progress is reported as integer percentages, averaged
 * from single files up to all layers.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.config.PellatroConfiguration;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes blocking calls on the caller's thread, so callers must stay off the main thread. Every
 * failure is rethrown as PellatroException.
 */
class VenueDownloader {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Relative path placed before every built endpoint; it always ends in "v1/".
     */
    private String basePath;
    private String host;
    private String scheme;
    private int port;
    private PellatroConfiguration config;
    private OkHttpClient httpClient;

    VenueDownloader(PellatroConfiguration config) {
        this.config = config;
        httpClient = ApiRegistry.getHttpClient(config);

        HttpUrl parsedUrl = HttpUrl.parse(config.getServerUrl());
        scheme = parsedUrl.scheme();
        host = parsedUrl.host();
        // HttpUrl.port() returns the scheme's default port when the URL names none, for example
        // 443 for https, so setting the port explicitly on each builder keeps the URL's meaning.
        port = parsedUrl.port();

        // Non-empty server path segments are placed, in their order, before "v1/". For example, a
        // server URL with path "/api" gives "api/v1/", and "/a/b" gives "a/b/v1/".
        String basePath = "";
        for(String path : parsedUrl.pathSegments()){
            if(path.length() > 0){
                basePath = basePath + path + "/";
            }
        }
        this.basePath = basePath + "v1/";
    }

    /**
     * Fetches only the first page of places; fetchAllVenuePlaces follows the later pages. The
     * universe id and offline=true are sent along with the API key.
     */
    private JSONObject fetchVenuePlaces(Venue venue, Universe universe) throws PellatroException {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(scheme);
        builder.host(host);
        builder.port(port);
        builder.addPathSegments(this.basePath + "content/venues/" + venue.getId() + "/places");
        builder.addQueryParameter("api_key", config.getApiKey());
        builder.addQueryParameter("universeId", universe.getId());
        builder.addQueryParameter("offline", "true");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        // With max-age=0 the client must check with the server instead of answering from the disk
        // cache that ApiRegistry sets up.
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();


        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                // On a 2xx reply the whole body is read into memory and parsed. Any other status
                // becomes a PellatroException carrying the status message.
                return PellatroJsonParser.parseJson(response.body().string());
            } else {
                throw new PellatroException("Failed to download venue places", new Throwable(response.message()));
            }

        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to download venue places", e.getCause());
        }
    }

    /**
     * Same request shape as fetchVenuePlaces, but for the venue's content path instead of its
     * places.
     */
    JSONObject fetchVenueContent(Venue venue, Universe universe) throws PellatroException {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(scheme);
        builder.host(host);
        builder.port(port);
        builder.addPathSegments(this.basePath + "content/venues/" + venue.getId());
        builder.addQueryParameter("api_key", config.getApiKey());
        builder.addQueryParameter("universeId", universe.getId());
        builder.addQueryParameter("offline", "true");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();

        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return PellatroJsonParser.parseJson(response.body().string());
            } else {
                throw new PellatroException("Failed to download venue content", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to download venue content", e.getCause());
        }
    }

    /**
     * Gathers the places of the first page, then of every page named by its next field, appending
     * them in server order. The loop stops when next is missing, is JSON null or is the text
     * "null", because optString maps each of these to "null". For example, pages of 50, 50 and 20
     * places with next links on the first two give an array of 120. A failure on any page aborts
     * the whole download and returns nothing partial.
     */
    JSONArray fetchAllVenuePlaces(Venue venue, Universe universe) throws PellatroException {
        JSONArray olderPlaces = new JSONArray();

        JSONObject venueContent = fetchVenuePlaces(venue, universe);

        try {
            JSONArray places = venueContent.getJSONArray("places");
            for(int i = 0; i < places.length(); i++) {
                olderPlaces.put(places.get(i));
            }
            String next = venueContent.optString("next", "null");
            while(!(next.equals("null"))) {
                venueContent = fetchPage(next);
                places = venueContent.getJSONArray("places");
                for(int i = 0; i < places.length(); i++) {
                    olderPlaces.put(places.get(i));
                }
                next = venueContent.optString("next", "null");
            }
        } catch (JSONException e) {
            throw new PellatroException("Failed to download venue places", e.getCause());
        }

        return olderPlaces;
    }

    /**
     * Requests the URL exactly as the server sent it, so no API key and no Cache-Control header
     * are added, unlike the built requests.
     */
    private JSONObject fetchPage(String url) throws PellatroException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return PellatroJsonParser.parseJson(response.body().string());
            } else {
                throw new PellatroException("Failed to download venue places", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to download venue places", e.getCause());
        }
    }

    /**
     * Uses the sdk path instead of content, and sends neither a universe id nor the offline flag.
     */
    JSONObject fetchVenueMetadata(Venue venue) throws PellatroException {

        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(this.scheme);
        builder.host(host);
        builder.port(port);
        builder.addPathSegments(this.basePath + "sdk/venues/" + venue.getId());
        builder.addQueryParameter("api_key", config.getApiKey());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();

        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return PellatroJsonParser.parseJson(response.body().string());
            } else {
                throw new PellatroException("Failed to download venue metadata", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to download venue metadata", e.getCause());
        }
    }

    /**
     * Makes one blocking request per floor in list order, so each array entry lines up with its
     * floor by index. An empty list gives an empty array with no request, and the first failing
     * floor stops the rest.
     */
    JSONArray fetchVenueGeoJson(Venue venue, Universe universe, List<Floor> floors) throws PellatroException {
        JSONArray geoJson = new JSONArray();
        for(Floor floor : floors) {
            JSONObject floorGeoJson = fetchFloorGeoJson(venue, universe, floor);
            geoJson.put(floorGeoJson);
        }
        return geoJson;
    }

    private JSONObject fetchFloorGeoJson(Venue venue, Universe universe, Floor floor) throws PellatroException {

        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(this.scheme);
        builder.host(host);
        builder.port(port);
        builder.addPathSegments(this.basePath + "sdk/venues/" + venue.getId()+ "/content");
        builder.addQueryParameter("api_key", config.getApiKey());
        builder.addQueryParameter("floor", floor.getNumber().toString());
        builder.addQueryParameter("universeId", universe.getId());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();

        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return PellatroJsonParser.parseJson(response.body().string());
            } else {
                throw new PellatroException("Failed to download venue geojson", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to download venue geojson", e.getCause());
        }
    }

    /**
     * Layers download one after another, and files are returned in layer order, then in zoom order
     * within each layer. Overall progress is the sum of each layer's latest percentage divided by
     * the total number of layers, so layers not yet started count as 0. For example, with 4
     * layers, the first at 100 and the second at 60 give 160/4 = 40.
     */
    List<String> downloadLayers(Context context, List<Layer2> layers, int currentZoom, int maxZoom, final ProgressListener progressListener) throws PellatroException {
        List<String> layerFiles = new LinkedList<>();

        Map<Layer2, Integer> layerProgresses = new HashMap<>();

        for(final Layer2 layer : layers) {
            List<String> layerFiles2 = downloadLayerRange(context, layer, currentZoom, maxZoom, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    layerProgresses.put(layer, progress);
                    progressListener.onProgress(averageProgress(layerProgresses, layers.size()));
                }
            });
            layerFiles.addAll(layerFiles2);
        }

        return layerFiles;
    }

    /**
     * Integer division truncates, so 199/2 gives 99. The divisor is the expected count, not the
     * map size.
     */
    private int averageProgress(Map<?, Integer> layerProgresses, int tilesLayersSize) {
        int progressSum = 0;
        for(int progress : layerProgresses.values()) {
            progressSum += progress;
        }
        return progressSum/tilesLayersSize;
    }

    /**
     * Downloads and saves one zip for each selected zoom, one at a time, and returns their paths.
     * Layer progress averages the per-zoom percentages over the number of selected zooms, in the
     * same way as downloadLayers.
     */
    private List<String> downloadLayerRange(Context context, Layer2 layer, int currentZoom, int maxZoom, final ProgressListener progressListener) throws PellatroException {
        List<String> layerFiles = new LinkedList<>();

        final List<Integer> layerRange = layerIndexesInRange(layer, currentZoom, maxZoom);

        final Map<Integer, Integer> zoomProgress = new HashMap<>();

        for(final Integer i : layerRange) {
            // The zoom level itself indexes getLabels, so that list needs an entry at every
            // selected zoom; for example, zoom 17 reads index 17.
            Response response = downloadLayerZip(layer.getLabels().get(i));

            String filename = layerZipPath(context, layer, i);
            saveResponseToFile(filename, response, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    zoomProgress.put(i, progress);
                    progressListener.onProgress(averageProgress(zoomProgress, layerRange.size()));
                }
            });
            layerFiles.add(filename);
        }

        return layerFiles;
    }

    /**
     * For example, layer id L at zoom 17 gives <files dir>/layers_zip/L-17.zip. FileOutputStream
     * fails if the layers_zip directory does not exist, and that failure surfaces as a
     * PellatroException.
     */
    private String layerZipPath(Context context, Layer2 layer, Integer zoom) {
        return context.getFilesDir() + "/layers_zip/" + layer.getLayerId() + "-" + zoom + ".zip";
    }

    /**
     * The output stream and the response are closed by try-with-resources, including when an
     * exception is thrown.
     */
    private void saveResponseToFile(String filename, Response response, final ProgressListener progressListener) throws PellatroException {
        // Save the data to offline storage
        final long contentLength = response.body().contentLength();

        try (response; FileOutputStream outputStream = new FileOutputStream(filename)) {
            InputStream is = response.body().byteStream();
            byte[] buffer = new byte[8192];
            int read;
            long readTotal = 0L;
            // Data is copied in chunks of up to 8192 bytes, with a progress report before each
            // chunk is written.
            while( (read = is.read(buffer)) != -1){
                readTotal += read;

                // Percentage of the reported length read so far; for example, 4096 of 16384 bytes
                // gives 25. The multiplication happens in long arithmetic before the cast.
                final int percent = (int)(readTotal*100/contentLength);
                progressListener.onProgress(percent);

                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new PellatroException("Failed to save layer zip file", e.getCause());
        }
    }

    /**
     * Keeps the zooms from min to max inclusive that lie strictly above the layer's default zoom
     * and strictly below its tiles max zoom. For example, min 15, max 20, default 16 and tiles max
     * 19 select 17 and 18. A range outside those bounds selects nothing, so no file is downloaded.
     */
    private List<Integer> layerIndexesInRange(Layer2 layer, int min, int max) {
        List<Integer> inRange = new LinkedList<>();
        for(int i = min; i <= max; i++) {
            if(i < layer.getTilesMaxZoom() && i > layer.getDefaultZoom()) {
                inRange.add(i);
            }
        }
        return inRange;
    }

    /**
     * Returns the open response without reading its body, so the caller must read and close it, as
     * saveResponseToFile does. A non-2xx status becomes a PellatroException.
     */
    Response downloadLayerZip(String url) throws PellatroException {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return response;
            } else {
                throw new PellatroException("Failed to download layer zip file", new Throwable(response.message()));
            }

        } catch (IOException e) {
            throw new PellatroException("Failed to download layer zip file", e.getCause());
        }
    }

    /**
     * Asks whether the venue in this universe changed after lastUpdateTime, which is sent as the
     * decimal text of the long in the since parameter. PellatroJsonParser.hasChanged reads the
     * answer from the body.
     */
    public boolean hasVenueChanged(Venue venue, Universe universe, long lastUpdateTime) throws PellatroException {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(this.scheme);
        builder.host(host);
        builder.port(port);
        builder.addPathSegments(this.basePath + "venues/" + venue.getId() + "/hasChanged");
        builder.addQueryParameter("api_key", config.getApiKey());
        builder.addQueryParameter("universeId", universe.getId());
        builder.addQueryParameter("since", "" + lastUpdateTime);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();

        try {
            // Execute the request and retrieve the response.
            Response response = FirebasePerfOkHttpClient.execute(this.httpClient.newCall(request));
            if (response.isSuccessful()) {
                return PellatroJsonParser.hasChanged(response.body().string());
            } else {
                throw new PellatroException("Failed to check venue has changed", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new PellatroException("Failed to check venue has changed", e.getCause());
        }
    }

    /**
     * Invoked on the thread running the download, once for each copied chunk.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

}
