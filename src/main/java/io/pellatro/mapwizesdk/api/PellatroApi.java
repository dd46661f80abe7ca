/*
 * Declares the asynchronous operations of the client: authentication, venue and place lookup,
 * search, directions, URL parsing and issue reporting. No method returns a value. Every method
 * except createIssue reports through a ResultCallback typed with its expected result, and
 * createIssue uses an IssueCallback. ApiRegistry supplies a CachedApiService for each
 * configuration as the implementation.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Interface to make asynchronous requests to Pellatro Api.
 * Use {@link ApiRegistry} to obtain an instance.
 */

public interface PellatroApi {

    void signOut(final ResultCallback<Boolean> callback);

    void getVenues(VenueQuery query, ResultCallback<List<Venue>> callback);

    /**
     * from and to share the JsonConvertible type of ParsedUrlObject.getFrom and getTo, so
     * endpoints taken from a parsed URL can be passed straight in.
     */
    void getDirections(final JsonConvertible from, final JsonConvertible to, final DirectionMode direction, final ResultCallback<Direction> callback);

    void search(final SearchRequest request, final ResultCallback<List<PlaceListProvider>> callback);

    void getPlaceDetails(final String idOrAlias, final ResultCallback<PlaceDetails2> callback);

    void getConfig(final ResultCallback<Flag> callback);

    void signIn(final String accessToken, final ResultCallback<Boolean> callback);

    void getCurrentUser(final ResultCallback<UserProfile> callback);

    void getUniverse(final String universeId, final ResultCallback<Universe> callback);

    void checkAccessKey(final String accessKey, final ResultCallback<Boolean> callback);

    void parseUrl(final String url, final ResultCallback<ParsedUrlObject> callback);

    void getMainFroms(final String venueId, final ResultCallback<List<Place>> callback);

    void getMainSearches(final String venueId, final ResultCallback<List<PlaceListProvider>> callback);

    void getPlacelistPlaces(final String placeListId, final ResultCallback<List<Place>> callback);

    /**
     * Takes an id or an alias.
     */
    void getPlace(final String idOrAlias, final ResultCallback<Place> callback);

    void getVenueSummary(final String venueId, final ResultCallback<VenueSummary> callback);

    /**
     * Sends the issue to the server and reports the outcome to issueCallback.
     */
    void createIssue(Issue issue, IssueCallback issueCallback);
}
