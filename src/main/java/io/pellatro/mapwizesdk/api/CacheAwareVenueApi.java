/*
 * Serves venue lists, venue data and venue content from the offline database of the
 * CachedApiService registered for a configuration, and asks the remote client when the cache has
 * nothing or forceLive is set. The constructor takes both collaborators from ApiRegistry, so they
 * are shared with every other user of that configuration.
 */
package io.pellatro.mapwizesdk.api;

import app.config.PellatroConfiguration;

import java.util.List;

public class CacheAwareVenueApi {

    private OfflineDatabase cache;
    private PellatroApiClient remote;

    public CacheAwareVenueApi(PellatroConfiguration configuration) {
        CachedApiService apiService = (CachedApiService) ApiRegistry.getApiFor(configuration);
        cache = apiService.getCache();
        remote = apiService.getServiceApi();
    }

    /**
     * A non-empty cached list is delivered first unless forceLive is set. The remote fetch runs in
     * every case, so the callback can be called twice: once with cached venues and once with the
     * server's answer.
     */
    public void getVenues(VenueQuery query, boolean useCache, boolean forceLive, final ApiCallback<VenueFeatures> callback) {
        List<Venue> venueList = cache.getAllVenues(query);

        if(venueList != null && venueList.size() > 0 && !forceLive) {
            callback.onSuccess(new VenueFeatures(venueList));
        }
        remote.fetchVenues(query, useCache, callback);
    }

    public void getVenueData(String venueId, boolean useCache, boolean forceLive, final ApiCallback<VenueData> callback) {
        VenueData data = cache.getVenueMetadata(venueId);
        if(data != null && !forceLive) {
            callback.onSuccess(data);
        } else {
            remote.fetchVenue(venueId, useCache, callback);
        }
    }

    public void getVenueContent(String venueId, String universeId, Double floor, boolean useCache, boolean forceLive, final ApiCallback<VenueContent> callback) {
        VenueContent venueContent = cache.getVenueContent(venueId, universeId, floor);
        if(venueContent != null && !forceLive) {
            callback.onSuccess(venueContent);
        } else {
            remote.fetchVenueContent(venueId, universeId, floor, useCache, callback);
        }
    }


}
