package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Interface to make asynchronous requests to Pellatro Api.
 * Use {@link ApiRegistry} to obtain an instance.
 */

public interface PellatroApi {

    /**
     * Each call is asynchronous, and its result arrives through the given callback.
     */
    void checkApiKey(final ResultCallback<Boolean> callback);

    void getVenues(VenueQuery query, ResultCallback<List<Venue>> callback);

    void getDirections(final JsonConvertible from, final JsonConvertible to, final DirectionMode direction, final ResultCallback<Direction> callback);

    void search(final SearchRequest request, final ResultCallback<List<PlaceListProvider>> callback);

    /**
     * Accepts either an id or an alias for the venue.
     */
    void getVenue(final String idOrAlias, final ResultCallback<PlaceDetails2> callback);

    void getConfig(final ResultCallback<Flag> callback);

    void hasAccess(final String venueId, final ResultCallback<Boolean> callback);

    void getOrganizations(final ResultCallback<UserProfile> callback);

    void getUniverse(final String universeId, final ResultCallback<Universe> callback);

    void checkAccessKey(final String accessKey, final ResultCallback<Boolean> callback);

    void parseUrl(final String url, final ResultCallback<ParsedUrlObject> callback);

    void getPlaces(final String venueId, final ResultCallback<List<Place>> callback);

    void getSearchResults(final String query, final ResultCallback<List<PlaceListProvider>> callback);

    void getPlacesByAlias(final String alias, final ResultCallback<List<Place>> callback);

    /**
     * Takes an id or an alias. getPlacesByAlias returns every place matching an alias.
     */
    void getPlace(final String idOrAlias, final ResultCallback<Place> callback);

    void getTranslation(final String venueId, final ResultCallback<PlaceDetails> callback);

    /**
     * Registers issueCallback for the given issue.
     */
    void registerListener(Issue clipped, IssueCallback issueCallback);
}
