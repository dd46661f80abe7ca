/*
 * Sends calls to the Pellatro REST API. The constructor splits the configured server URL into
 * scheme, host, port and a path prefix ending in "v1/". Each endpoint method appends its own path
 * and sometimes query parameters or a JSON POST body. It then passes the call with a
 * PellatroJsonParser method to ResponseCallbackAdapter, so a new endpoint needs only a path and a
 * parser. Several methods that take an id report an empty id on the calling thread and send
 * nothing. createIssue alone uses its own OkHttp Callback and answers through IssueCallback.
 */
package io.pellatro.mapwizesdk.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.config.PellatroConfiguration;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST client for the Pellatro API. Every request is built from newBaseBuilder, sent through
 * FirebasePerfOkHttpClient.enqueue so Firebase Performance can observe it, and answered
 * asynchronously on OkHttp's callback thread.
 */
class PellatroHttpApi implements PellatroApi {

    /**
     * Media type of the JSON bodies posted by parseUrl, search and getDirections.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * All of these fields are set once in the constructor and only read afterwards.
     */
    private PellatroConfiguration clientConfig;
    private OkHttpClient httpClient;
    private String host;
    private String scheme;
    /**
     * Relative path that endpoint paths are appended to; it has no leading slash because
     * addPathSegments takes a relative path, and it always ends in "v1/".
     */
    private String apiPathPrefix;
    private int port;

    PellatroHttpApi(PellatroConfiguration clientConfig) {

        this.clientConfig = clientConfig;
        // The OkHttp client comes from ApiRegistry for this configuration instead of being built
        // here.
        this.httpClient = ApiRegistry.getHttpClient(clientConfig);

        HttpUrl parsedUrl = HttpUrl.parse(clientConfig.getServerUrl());
        this.host = parsedUrl.host();
        this.scheme = parsedUrl.scheme();
        // HttpUrl.port() returns the explicit port or the scheme's default (443 for https), so
        // newBaseBuilder always has a port to set.
        this.port = parsedUrl.port();
        this.apiPathPrefix = "";
        // Put the non-empty path segments of the server URL, in order, in front of the API version
        for (String s : parsedUrl.pathSegments()) {
            if (s.length() > 0) {
                this.apiPathPrefix = this.apiPathPrefix + s + "/";
            }
        }
        this.apiPathPrefix = this.apiPathPrefix + "v1/";
    }

    @Override
    public void signOut(final ResultCallback<Boolean> callback) {

        // This path and the one in signIn are not under apiPathPrefix, so the server URL's path
        // and "v1/" are not applied.
        HttpUrl.Builder builder = newBaseBuilder();
        // The trailing slash adds an empty last segment, so the URL ends in "/".
        builder.addPathSegments("auth/signout/");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        // The mapper ignores the response content and yields true.
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, result -> true));

    }

    @Override
    public void getConfig( final ResultCallback<Flag> callback) {

        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "sdk/config");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseWhitelabelSettings));

    }

    @Override
    public void checkAccessKey(String accessKey, final ResultCallback<Boolean> callback) {
        // Reported on the caller's thread, and no request is built.
        if (accessKey.length() == 0) {
            callback.onError(new IllegalArgumentException("Access key should not be empty"));
            return;
        }
        HttpUrl.Builder builder = newBaseBuilder();
        // addPathSegments splits on '/', so each '/' inside the key starts a new path segment.
        builder.addPathSegments(apiPathPrefix + "access/" + accessKey);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, result -> true));

    }

    @Override
    public void parseUrl(String url, final ResultCallback<ParsedUrlObject> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "parse-url");

        JSONObject jsonBody = new JSONObject();
        try {
            // The body is the single-field object {"url": <url>}.
            jsonBody.accumulate("url", url);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(builder.build());
            requestBuilder.post(body);

            Request request = requestBuilder.build();
            Call call = httpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseNavigationRequest));

        } catch (JSONException e) {
            // When building the body fails, nothing is enqueued and the callback gets the
            // exception's cause.
            e.printStackTrace();
            callback.onError(e.getCause());
        }
    }

    @Override
    public void getMainFroms(String venueId, final ResultCallback<List<Place>> callback) {
        // Same empty-id rule as checkAccessKey: onError is called at once and the method returns
        // before building a request.
        if (venueId.length() == 0) {
            callback.onError(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "venues/" + venueId + "/mainFroms");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        // The same parsePlaces parser also reads the place list response in getPlacelistPlaces.
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parsePlaces));

    }

    @Override
    public void getMainSearches(String venueId, final ResultCallback<List<PlaceListProvider>> callback) {
        if (venueId.length() == 0) {
            callback.onError(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "venues/" + venueId + "/mainSearches");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        // The response is parsed as a searchable list, the same element type that search returns.
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseSearchableList));

    }

    @Override
    public void getPlacelistPlaces(String placeListId, final ResultCallback<List<Place>> callback) {
        if (placeListId.length() == 0) {
            callback.onError(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "placeLists/" + placeListId + "/places");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parsePlaces));
    }

    @Override
    public void getPlace(String id, final ResultCallback<Place> callback) {
        if (id.length() == 0) {
            callback.onError(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "places/" + id);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parsePlace));
    }

    @Override
    public void getVenueSummary(String id, final ResultCallback<VenueSummary> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        // The venue id is put into the path as given, followed by "/details".
        builder.addPathSegments(apiPathPrefix + "venues/" + id + "/details");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseVenueSummary));
    }

    @Override
    public void getCurrentUser(final ResultCallback<UserProfile> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "users/me");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseUserProfile));
    }

    /**
     * Returns a new mutable builder for each request, so no path or parameter leaks between calls.
     * The api_key is read from the configuration each time a request is built.
     */
    private HttpUrl.Builder newBaseBuilder() {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.host(host);
        builder.scheme(scheme);
        builder.port(port);
        builder.addQueryParameter("api_key", clientConfig.getApiKey());
        return builder;
    }

    @Override
    public void signIn(String accessToken, final ResultCallback<Boolean> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments("auth/token/" + accessToken);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, result -> true));
    }

    @Override
    public void getUniverse(String universeId, final ResultCallback<Universe> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(apiPathPrefix + "universes/" + universeId);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseUniverse));
    }

    /**
     * Asks whether the venue changed for one universe since lastUpdateTime, and
     * PellatroJsonParser.hasChanged turns the response into the Boolean.
     */
    public void checkVenueChanged(Venue venue, Universe universe, long lastUpdateTime, final ResultCallback<Boolean> callback) {
        HttpUrl.Builder builder = newBaseBuilder();
        builder.addPathSegments(this.apiPathPrefix + "venues/" + venue.getId() + "/hasChanged");
        builder.addQueryParameter("universeId", universe.getId());
        // String concatenation writes the long in decimal; for example 1234 gives since=1234.
        builder.addQueryParameter("since", "" + lastUpdateTime);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::hasChanged));
    }

    @Override
    public void getVenues(VenueQuery query, ResultCallback<List<Venue>> callback) {
        HttpUrl.Builder builder = this.newBaseBuilder();
        builder.addPathSegments(this.apiPathPrefix + "venues");
        // The query adds its own parameters to the same builder, after the api_key parameter.
        query.applyTo(builder);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseVenues));
    }

    @Override
    public void getPlaceDetails(String placeId, final ResultCallback<PlaceDetails2> callback) {
        if (placeId.length() == 0) {
            callback.onError(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder builder = this.newBaseBuilder();
        builder.addPathSegments(this.apiPathPrefix + "places/"+placeId+"/details");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parsePlaceDetails));
    }

    @Override
    public void search(SearchRequest request, ResultCallback<List<PlaceListProvider>> callback) {
        HttpUrl.Builder builder = this.newBaseBuilder();
        builder.addPathSegments(this.apiPathPrefix + "search");

        // The body is the request's own JSON form, sent as a POST.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, request.toJSONObject().toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.post(body);

        Request httpRequest = requestBuilder.build();
        Call call = httpClient.newCall(httpRequest);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseSearchResults));

    }

    @Override
    public void getDirections(JsonConvertible fromPOI, JsonConvertible toPOI, DirectionMode mode, final ResultCallback<Direction> callback) {
        // Builds the request object from one origin and one destination, both converted to point
        // wrappers, plus the travel mode.
        DirectionRequestObject requestObject = new DirectionRequestObject();
        requestObject.setFrom(fromPOI.toPointWrapper());
        DirectionPointWrapper directionPointWrapper = toPOI.toPointWrapper();
        // The request takes a list of destinations, so the single destination is wrapped in a
        // one-element list.
        List<DirectionPointWrapper> directionPointWrappers = new ArrayList<>();
        directionPointWrappers.add(directionPointWrapper);
        requestObject.setTo(directionPointWrappers);

        requestObject.setDirectionMode(mode);

        HttpUrl.Builder urlBuilder = newBaseBuilder();
        urlBuilder.addPathSegments(apiPathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_MEDIA_TYPE, JsonSerializer.directionRequestToJson(requestObject).toString());
        } catch (JSONException e) {
            callback.onError(new ApiException(400, "Serialization error"));
            return;
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallbackAdapter<>(callback, PellatroJsonParser::parseDirection));

    }

    /**
     * Posts the serialized issue and sorts the reply into one of the three IssueCallback outcomes,
     * all called on OkHttp's callback thread.
     */
    @Override
    public void createIssue(Issue issue, final IssueCallback callback) {


        HttpUrl.Builder urlBuilder = newBaseBuilder();
        urlBuilder.addPathSegments(apiPathPrefix + "issues");

        String json = null;
        try {
            json = JsonSerializer.issueToJson(issue).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);


        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.post(body);

        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        // Its own Callback is used because a rejected issue must reach onIssueRejected with the
        // parsed ApiError.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures, with no HTTP response, arrive here.
                callback.onRequestFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A 2xx status is parsed as the created Issue, and any other status has its
                    // body parsed as an ApiError.
                    if (response.isSuccessful()) {
                        // The response body can be read only once, so each branch reads it a
                        // single time.
                        Issue issue = PellatroJsonParser.parseIssue(response.body().string());
                        callback.onIssueCreated(issue);
                    } else {
                        ApiError issueRejected = PellatroJsonParser.parseApiError(response.body().string());
                        callback.onIssueRejected(issueRejected);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onRequestFailed(e);
                }
            }
        });

    }


}
