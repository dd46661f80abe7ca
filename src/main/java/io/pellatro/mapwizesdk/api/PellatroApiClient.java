/*
 * Sends asynchronous GET requests for the venue list, a single venue, and one floor's content of a
 * venue. The constructor splits the configured server URL once into scheme, host, port and a base
 * path ending in v1/. Each fetch rebuilds a URL from those parts, adds the api_key parameter and
 * enqueues the call through the Firebase performance wrapper. An ApiResponseCallback then parses
 * the body with the matching MapDataJsonParser method and reports to the given ApiCallback on
 * OkHttp's background thread.
 */
package io.pellatro.mapwizesdk.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.config.PellatroConfiguration;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class PellatroApiClient {

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    private PellatroConfiguration sdkConfig;
    private OkHttpClient httpClient;
    private String scheme;
    private String host;
    private int port;
    private String basePath;

    PellatroApiClient(PellatroConfiguration sdkConfig) {
        this.sdkConfig = sdkConfig;
        this.httpClient = ApiRegistry.getHttpClient(sdkConfig);

        // The server URL must be a well-formed http or https URL; for anything else HttpUrl.parse
        // returns null and the next line throws NullPointerException.
        HttpUrl httpUrl = HttpUrl.parse(sdkConfig.getServerUrl());
        this.scheme = httpUrl.scheme();
        this.host = httpUrl.host();
        // When the URL names no port, port() gives the scheme's default, 80 for http and 443 for
        // https.
        this.port = httpUrl.port();
        this.basePath = "";
        // Empty segments, such as those from a trailing slash, are skipped. For example, a server
        // path of "/api" gives a basePath of "api/v1/", and "/a/b" gives "a/b/v1/".
        for (String path : httpUrl.pathSegments()) {
            if (path.length() > 0) {
                this.basePath = this.basePath + path + "/";
            }
        }
        this.basePath = this.basePath + "v1/";
    }

    void fetchVenues(VenueQuery query, boolean useCache, final ApiCallback<VenueFeatures> callback) {

        HttpUrl.Builder urlBuilder =
                new HttpUrl.Builder();

        urlBuilder.scheme(this.scheme);
        urlBuilder.host(this.host);
        urlBuilder.port(this.port);

        // addPathSegments splits on slashes, so a basePath of api/v1/ gives the path
        // /api/v1/sdk/venues.
        urlBuilder.addPathSegments(this.basePath + "sdk/venues");
        urlBuilder.addQueryParameter("api_key", sdkConfig.getApiKey());
        query.applyTo(urlBuilder);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        // This request always forces revalidation with max-age=0, whatever useCache says. useCache
        // only tells the callback whether to parse a 304 answer.
        requestBuilder.header("Cache-Control", "max-age=0");

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ApiResponseCallback<VenueFeatures>(callback, MapDataJsonParser::parseMapData, useCache));

    }

    void fetchVenue(String venueId, boolean useCache, final ApiCallback<VenueData> callback) {
        HttpUrl.Builder urlBuilder =
                new HttpUrl.Builder();

        urlBuilder.scheme(this.scheme);
        urlBuilder.host(this.host);
        urlBuilder.port(this.port);

        // A venueId holding a slash is split into extra path segments.
        urlBuilder.addPathSegments(this.basePath + "sdk/venues/" + venueId);
        urlBuilder.addQueryParameter("api_key", sdkConfig.getApiKey());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        // With useCache and no header, OkHttp's cache may answer from storage or revalidate by its
        // own rules.
        if (!useCache) {
            requestBuilder.header("Cache-Control", "max-age=0");
        }

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ApiResponseCallback<VenueData>(callback, MapDataJsonParser::parseVenue, useCache));

    }

    void fetchVenueContent(String venueId, String universeId, Double floor, boolean useCache, final ApiCallback<VenueContent> callback) {
        HttpUrl.Builder urlBuilder =
                new HttpUrl.Builder();

        urlBuilder.scheme(this.scheme);
        urlBuilder.host(this.host);
        urlBuilder.port(this.port);

        urlBuilder.addPathSegments(this.basePath + "sdk/venues/" + venueId + "/content");
        urlBuilder.addQueryParameter("api_key", sdkConfig.getApiKey());
        // floor must be non-null. A Double prints with a decimal point, so floor 2 is sent as
        // floor=2.0.
        urlBuilder.addQueryParameter("floor", floor.toString());
        urlBuilder.addQueryParameter("universeId", universeId);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());

        if (!useCache) {
            requestBuilder.header("Cache-Control", "max-age=0");
        }

        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ApiResponseCallback<VenueContent>(callback, MapDataJsonParser::parseFloorData, useCache));

    }

}
