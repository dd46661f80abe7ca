/*
 * Serves API requests from the offline database, from the HTTP client, or from both, depending on
 * the call. Pass-through calls go straight to the remote client. Venue-scoped lookups use the
 * cache only when the venue has an offline region. Place, place-list and direction lookups try the
 * cache first and fall back to the remote client. Search and config go to the remote client first
 * and fall back to stored data on error. The cache is opened once in the constructor, and every
 * offline branch and RouteBuilder read that same instance.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.config.PellatroConfiguration;

import java.util.List;

import org.json.JSONException;

/**
 * Answers API calls from the OfflineDatabase when the data is available offline, and from
 * PellatroHttpApi otherwise. Callbacks may run on an AsyncTask background thread or on whatever
 * thread PellatroHttpApi uses, so callers must not assume the main thread.
 */
class CachedApiService implements PellatroApi {
    /**
     * Opened in the constructor with the configuration's context. Read by every cache-first
     * branch, passed to RouteBuilder in getDirections, and handed out through getCache.
     */
    private OfflineDatabase cache;
    private PellatroHttpApi remote;
    private PellatroApiClient serviceApi;
    private PellatroConfiguration config;
    /**
     * Private preferences file that holds the last fetched white-label flag together with the API
     * key it was fetched under.
     */
    private SharedPreferences preferences;

    /**
     * The cache is opened here, before any request can reach hasOfflineRegion or a cache query.
     */
    CachedApiService(PellatroConfiguration config) {
        this.config = config;
        cache = new OfflineDatabase();
        cache.open(config.getContext());
        remote = new PellatroHttpApi(config);
        serviceApi = new PellatroApiClient(config);
        this.preferences = config.getContext().getSharedPreferences("SDKConfig", Context.MODE_PRIVATE);
    }

    @Override
    public void getConfig(final ResultCallback<Flag> callback) {
        // On success the flag is saved before it is handed on. On error the saved flag is replayed
        // only when the saved key equals the current key. For example, saved key K and current key
        // K replay the saved flag, while a current key L reports "Invalid api key".
        remote.getConfig(new ResultCallback<Flag>() {
            @Override
            public void onSuccess(Flag flag) {
                //save configuration in cache
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("whiteLabel", flag.isEnabled());
                editor.putString("api_key", config.getApiKey());
                // apply writes asynchronously, so the success callback is not held up by disk I/O.
                editor.apply();

                callback.onSuccess(flag);
            }

            @Override
            public void onError(Throwable throwable) {
                //get configuration from cache

                String apiKeyFromCache = preferences.getString("api_key", "");
                if (config.getApiKey().equals(apiKeyFromCache)) {
                    // If no flag was ever saved, the default false is used.
                    Flag flag = new Flag(preferences.getBoolean("whiteLabel", false));

                    callback.onSuccess(flag);
                } else {
                    callback.onError(new Throwable("Invalid api key"));
                }
            }
        });
    }

    @Override
    public void getCurrentUser(ResultCallback<UserProfile> callback) {
        remote.getCurrentUser(callback);
    }

    @Override
    public void checkAccessKey(String accessKey, ResultCallback<Boolean> callback) {
        remote.checkAccessKey(accessKey, callback);
    }

    @Override
    public void parseUrl(String url, ResultCallback<ParsedUrlObject> callback) {
        remote.parseUrl(url, callback);
    }

    @Override
    public void getMainFroms(String venueId, final ResultCallback<List<Place>> callback) {

        // The cached list is passed on as-is, even when empty, so a venue with an offline region
        // never reaches the remote client here.
        if (cache.hasOfflineRegion(venueId)) {
            AsyncTask.execute(() -> {
                List<Place> mainFroms = cache.getMainFroms(venueId);
                callback.onSuccess(mainFroms);
            });
            return;
        }
        remote.getMainFroms(venueId, callback);
    }

    @Override
    public void getMainSearches(String venueId, final ResultCallback<List<PlaceListProvider>> callback) {
        // The venue id is the key passed to the offline check and to the cache lookup.
        if (cache.hasOfflineRegion(venueId)) {
            AsyncTask.execute(() -> {
                List<PlaceListProvider> mainSearches = cache.getMainSearches(venueId);
                callback.onSuccess(mainSearches);
            });
            return;
        }
        remote.getMainSearches(venueId, callback);
    }

    @Override
    public void getPlacelistPlaces(String placeListId, final ResultCallback<List<Place>> callback) {
        // The cache is checked for every place list, whether or not it is offline. An empty result
        // falls through to the remote client, which is then called from the background thread. The
        // code assumes the cache returns a list, never null.
        AsyncTask.execute(() -> {
            List<Place> places = cache.getPlacelistPlaces(placeListId);
            if (!places.isEmpty()) {
                callback.onSuccess(places);
            } else {
                remote.getPlacelistPlaces(placeListId, callback);
            }
        });
    }

    @Override
    public void getPlace(String placeId, final ResultCallback<Place> callback) {
        AsyncTask.execute(() -> {
            Place place = cache.getPlace(placeId);
            // A null place means a cache miss, so the request goes to the remote client from the
            // background thread.
            if (place != null) {
                callback.onSuccess(place);
            } else {
                remote.getPlace(placeId, callback);
            }
        });
    }

    @Override
    public void getVenueSummary(String venueId, ResultCallback<VenueSummary> callback) {
        // Only the remote client is consulted, but it is called from a background thread rather
        // than the caller's thread.
        AsyncTask.execute(() -> remote.getVenueSummary(venueId, callback));
    }

    @Override
    public void signIn(String accessToken, ResultCallback<Boolean> callback) {
        remote.signIn(accessToken, callback);
    }

    @Override
    public void getUniverse(String universeId, ResultCallback<Universe> callback) {
        // Answers at once on the caller's thread without touching the cache or the network,
        // building the universe from the requested id.
        callback.onSuccess(new Universe(universeId, ""));
    }

    OfflineDatabase getCache() {
        return cache;
    }

    PellatroHttpApi getRemote() {
        return remote;
    }

    PellatroApiClient getServiceApi() {
        return serviceApi;
    }

    @Override
    public void signOut(ResultCallback<Boolean> callback) {
        remote.signOut(callback);
    }

    @Override
    public void getVenues(VenueQuery query, ResultCallback<List<Venue>> callback) {
        remote.getVenues(query, callback);
    }

    @Override
    public void getPlaceDetails(String placeId, final ResultCallback<PlaceDetails2> callback) {
        AsyncTask.execute(() -> remote.getPlaceDetails(placeId, callback));
    }

    @Override
    public void search(final SearchRequest request, final ResultCallback<List<PlaceListProvider>> callback) {
        // A cacheable request is answered only from the cache, and even an empty result counts as
        // success. Otherwise the remote client is tried first.
        if (isCacheable(request)) {
            AsyncTask.execute(() -> {
                List<PlaceListProvider> results = cache.search(request);
                callback.onSuccess(results);
            });
        } else {
            remote.search(request, new ResultCallback<List<PlaceListProvider>>() {
                @Override
                public void onSuccess(List<PlaceListProvider> result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Throwable throwable) {
                    //If remote search fail, try to search on cache
                    List<PlaceListProvider> results = cache.search(request);
                    // An empty cache result reports the original remote error, not a cache error.
                    if (!results.isEmpty()) {
                        callback.onSuccess(results);
                    } else {
                        callback.onError(throwable);
                    }
                }
            });
        }
    }

    @Override
    public void getDirections(JsonConvertible from, JsonConvertible to, DirectionMode mode, ResultCallback<Direction> callback) {
        // A route is built from offline data first. A null route or a JSONException falls through
        // to the remote client.
        AsyncTask.execute(() -> {
            try {
                Direction direction = RouteBuilder.buildRoute(cache, from, to, mode);
                if (direction != null) {
                    callback.onSuccess(direction);
                    // Returning here keeps the remote client from being called after a local route
                    // has already been delivered.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            remote.getDirections(from, to, mode, callback);
        });
    }

    @Override
    public void createIssue(final Issue issue, final IssueCallback listener) {
        remote.createIssue(issue, listener);
    }

    private boolean isCacheable(final SearchRequest request) {
        // Both ids must be non-null before hasOfflineRegion runs, so the cache never gets a null
        // key. For example, a venue id with a null universe id returns false and the search goes
        // remote.
        return request.getVenueId() != null && request.getUniverseId() != null && cache.hasOfflineRegion(request.getVenueId(), request.getUniverseId());
    }
}
