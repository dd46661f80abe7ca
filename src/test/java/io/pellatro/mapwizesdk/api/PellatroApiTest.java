/*
 * Calls the API through ApiRegistry.getApi(), CacheAwareVenueApi and the HTTP client classes
 * against a fresh ApiStubServer per test, checking results, error codes and bodies. Every call
 * reports to an Answer, which turns either callback into a future of a result or an error. A test
 * blocks on get() for a result or on error() for a failure. Issue creation reports instead to
 * IssueAnswer, whose future holds an Issue, an ApiError or a throwable. One test checks request
 * paths under a server URL with path segments on a MockWebServer, and the last feeds hand-built
 * OkHttp responses straight to the response callbacks.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import android.os.Parcel;

import com.mapbox.geojson.Feature;

import app.config.PellatroConfiguration;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiStubServer;

/**
 * The API calls through ApiRegistry.getApi() and CacheAwareVenueApi, as the app makes them, against
 * the stub server on the port the app's server URL names (pom: pellatro.serverUrl).
 */
@RunWith(RobolectricTestRunner.class)
public class PellatroApiTest {

    private ApiStubServer server;
    private PellatroApi api;

    @Before
    public void startServer() throws IOException {
        server = new ApiStubServer();
        server.start(Integer.getInteger("stubserver.port"));
        api = ApiRegistry.getApi();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void venuesWithAFilter() throws Exception {
        Answer<List<Venue>> venues = new Answer<>();
        api.getVenues(new VenueQuery.Builder().organizationId("org1").build(), venues);
        assertEquals("venue1", single(venues.get()).getId());

        Answer<List<Venue>> none = new Answer<>();
        // An organization with no venues answers with an empty list rather than an error.
        api.getVenues(new VenueQuery.Builder().organizationId("another-org").build(), none);
        assertTrue(none.get().isEmpty());

        Answer<VenueFeatures> features = new Answer<>();
        new CacheAwareVenueApi(PellatroConfiguration.getInstance())
                .getVenues(new VenueQuery.Builder().venueIds(Arrays.asList("venue1")).build(), false, true, features);
        for (Feature feature : features.get().getFeatureCollection().features()) {
            assertEquals("venue1", feature.getStringProperty("venueId"));
        }
        assertFalse(features.get().getFeatures().isEmpty());

        // A venue passed between screens keeps its metadata (the indoor location providers).
        Parcel parcel = Parcel.obtain();
        single(venues.get()).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertTrue(Venue.CREATOR.createFromParcel(parcel).getMetadata().has("socket"));
        parcel.recycle();
    }

    @Test
    public void aServerUrlWithTwoPathSegmentsKeepsTheirOrder() throws Exception {
        MockWebServer web = new MockWebServer();
        // Three 404s are queued, one for each request below, and MockWebServer hands them out in
        // order.
        for (int i = 0; i < 3; i++) {
            web.enqueue(new MockResponse().setResponseCode(404));
        }
        web.start();
        try {
            PellatroConfiguration config = new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "key")
                    .serverUrl(web.url("/a/b/").toString()).build();
            // Only the recorded request path is checked; the answer to this call is never awaited.
            new PellatroHttpApi(config).getConfig(new Answer<>());
            assertEquals("/a/b/v1/sdk/config", web.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().encodedPath());
            new PellatroApiClient(config).fetchVenue("venue1", true, new Answer<>());
            assertEquals("/a/b/v1/sdk/venues/venue1", web.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().encodedPath());
            try {
                // hasVenueChanged is synchronous and throws on the 404, so its path is checked in
                // the catch, and a normal return fails the test.
                new VenueDownloader(config).hasVenueChanged(PellatroJsonParser.parseVenue(
                        "{\"_id\":\"venue1\",\"name\":\"n\",\"alias\":\"a\",\"defaultLanguage\":\"en\",\"supportedLanguages\":[]}"), new Universe("univ1", "Main"), 0);
                fail("a 404 is no answer");
            } catch (PellatroException expected) {
                assertEquals("/a/b/v1/venues/venue1/hasChanged", web.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().encodedPath());
            }
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void venueDataAndFloorContent() throws Exception {
        CacheAwareVenueApi venueApi = new CacheAwareVenueApi(PellatroConfiguration.getInstance());
        Answer<VenueData> data = new Answer<>();
        venueApi.getVenueData("venue1", false, true, data);
        assertEquals("univ1", single(data.get().getUniverses()).getId());
        // univ1 has two floors in the venue data, keyed by universe id.
        assertEquals(2, data.get().getFloorsByUniverse().get("univ1").size());
        assertFalse(data.get().getDirectionModes().get("univ1").isEmpty());

        Answer<VenueContent> content = new Answer<>();
        // Content for floor 1.0 includes place-room-101 but not place-cafe, which the next test
        // finds on floor 0.
        venueApi.getVenueContent("venue1", "univ1", 1.0, false, true, content);
        assertFalse(content.get().getItems().isEmpty());
        List<String> placeIds = new ArrayList<>();
        for (Feature feature : content.get().getFeatureCollection().features()) {
            placeIds.add(feature.getStringProperty("placeId"));
        }
        assertTrue(placeIds.contains("place-room-101"));
        assertFalse(placeIds.contains("place-cafe"));
        // A floor with an empty translations list has no title.
        assertNull(new Floor(0.0, "Ground floor", new ArrayList<>()).findTranslation("en"));
    }

    @Test
    public void aPlaceAndItsDetails() throws Exception {
        Answer<Place> place = new Answer<>();
        api.getPlace("place-cafe", place);
        assertEquals("place-cafe", place.get().getId());
        // Place's labels: getName() holds the venue id, getAccuracy() the floor.
        assertEquals("venue1", place.get().getName());
        assertEquals(0.0, place.get().getAccuracy(), 0);

        Answer<PlaceDetails2> details = new Answer<>();
        api.getPlaceDetails("place-cafe", details);
        assertEquals("place-cafe", details.get().getId());
    }

    @Test
    public void searchFindsByQueryText() throws Exception {
        Answer<List<PlaceListProvider>> hits = new Answer<>();
        api.search(new SearchRequest.SearchRequestBuilder().setQuery("meeting").setVenueId("venue1").build(), hits);
        List<String> ids = new ArrayList<>();
        for (PlaceListProvider hit : hits.get()) {
            ids.add(((Place) hit).getId());
        }
        // The two meeting rooms must come back in this order, 101 before 102.
        assertEquals(Arrays.asList("place-room-101", "place-room-102"), ids);
    }

    @Test
    public void directionsBetweenTwoPlacesOnTwoFloors() throws Exception {
        Answer<VenueData> data = new Answer<>();
        new CacheAwareVenueApi(PellatroConfiguration.getInstance()).getVenueData("venue1", false, true, data);
        // A direction mode is needed for getDirections, so the venue data is fetched first and
        // univ1's first mode is used.
        DirectionMode walk = data.get().getDirectionModes().get("univ1").get(0);
        Answer<Place> from = new Answer<>();
        api.getPlace("place-entrance", from);
        Answer<Place> to = new Answer<>();
        api.getPlace("place-room-101", to);

        Answer<Direction> direction = new Answer<>();
        api.getDirections(from.get(), to.get(), walk, direction);
        List<Route> routes = direction.get().getRoutes();
        // The first route is on floor 0 and the last on floor 1, so the path spans both floors.
        assertEquals(0.0, routes.get(0).getFloor(), 0);
        assertEquals(1.0, routes.get(routes.size() - 1).getFloor(), 0);
        assertTrue(direction.get().getDistance() > 0);
        assertTrue(direction.get().getTravelTime() > 0);
    }

    @Test
    public void accessKeyGrantedOpensItsVenueAndUnknownKeyIsRefused() throws Exception {
        Answer<Boolean> refused = new Answer<>();
        api.checkAccessKey("NO-SUCH-KEY", refused);
        // A refused key arrives through onError as an ApiException with code 403, not as a false
        // result.
        assertEquals(403, ((ApiException) refused.error()).getCode());

        Answer<Boolean> granted = new Answer<>();
        api.checkAccessKey("LAB-KEY-2026", granted);
        // A granted key answers true, after which getVenues can return venue2.
        assertTrue(granted.get());
        Answer<List<Venue>> venues = new Answer<>();
        api.getVenues(new VenueQuery.Builder().venueIds(Arrays.asList("venue2")).build(), venues);
        assertEquals("venue2", single(venues.get()).getId());
    }

    @Test
    public void parseUrlOfAPlaceLink() throws Exception {
        Answer<ParsedUrlObject> parsed = new Answer<>();
        // The link is built from the stub server's own URL, and the test expects sample-tower to
        // resolve to venue1, cafe to place-cafe and floor=0 to 0.0.
        api.parseUrl(server.url() + "p/sample-tower/cafe?floor=0", parsed);
        assertEquals("venue1", parsed.get().getVenue().getId());
        assertEquals("place-cafe", parsed.get().getPlace().getId());
        assertEquals(0.0, parsed.get().getFloor(), 0);
    }

    @Test
    public void signInCurrentUserAndSignOut() throws Exception {
        Answer<Boolean> signIn = new Answer<>();
        api.signIn("token-alice", signIn);
        // The session token makes getCurrentUser return that user's profile until signOut is
        // called.
        assertTrue(signIn.get());
        Answer<UserProfile> me = new Answer<>();
        api.getCurrentUser(me);
        assertEquals("Alice Martin", me.get().getDisplayName());
        assertEquals("alice@example.com", me.get().getEmail());
        assertEquals(1, me.get().getOrganizations().size());

        Answer<Boolean> signOut = new Answer<>();
        api.signOut(signOut);
        assertTrue(signOut.get());
        Answer<UserProfile> nobody = new Answer<>();
        api.getCurrentUser(nobody);
        // After sign-out the current-user call fails with code 401.
        assertEquals(401, ((ApiException) nobody.error()).getCode());
    }

    @Test
    public void configIsReadAndReusedWhenTheServerFails() throws Exception {
        Answer<Flag> flag = new Answer<>();
        api.getConfig(flag);
        assertFalse(flag.get().isEnabled());

        // With the server gone, getConfig still answers with the flag value that was read before.
        server.shutdown();
        Answer<Flag> offline = new Answer<>();
        api.getConfig(offline);
        assertFalse(offline.get().isEnabled());
    }

    @Test
    public void issueReportIsCreatedWithItsReporter() throws Exception {
        IssueAnswer answer = new IssueAnswer();
        // The id is null and is filled by the server, which numbers the first issue issue-1.
        api.createIssue(new Issue(null, "venue1", "alice", "place-cafe", "alice@example.com", 1, 2, "Coffee machine leaks", "Water on the floor", null), answer);
        // The future holds whichever callback fired, so this cast throws ClassCastException if the
        // issue was rejected or the request failed.
        Issue created = (Issue) answer.future.get(10, TimeUnit.SECONDS);
        assertEquals("issue-1", created.getId());
        assertEquals("alice@example.com", created.getReporterEmail());
        assertEquals(2, created.getPriority());
        assertEquals(1, server.getIssues().size());
    }

    @Test
    public void issueWithoutSummaryIsRejectedWithTheField() throws Exception {
        IssueAnswer answer = new IssueAnswer();
        api.createIssue(new Issue(null, "venue1", "alice", "place-cafe", null, 1, 1, "", "", null), answer);
        // An empty summary comes back through onIssueRejected with a single field error named
        // summary, and the server stores nothing.
        ApiError rejected = (ApiError) answer.future.get(10, TimeUnit.SECONDS);
        assertEquals("summary", single(rejected.getFieldErrors()).getShortName());
        assertTrue(server.getIssues().isEmpty());
    }

    @Test
    public void nonSuccessAnswersCarryTheCodeAndBody() throws Exception {
        Answer<Place> place = new Answer<>();
        api.getPlace("no-such-place", place);
        ApiException error = (ApiException) place.error();
        assertEquals(404, error.getCode());
        // The ApiException carries the response body text as well as the status code.
        assertTrue(error.getBody().contains("Place not found"));

        Answer<VenueData> data = new Answer<>();
        new CacheAwareVenueApi(PellatroConfiguration.getInstance()).getVenueData("no-such-venue", false, true, data);
        assertEquals(404, ((ApiException) data.error()).getCode());
    }

    @Test
    public void emptyIdsAreRefusedBeforeAnyRequest() throws Exception {
        Answer<Place> place = new Answer<>();
        // Each of these calls answers an empty id through onError with an
        // IllegalArgumentException.
        api.getPlace("", place);
        assertTrue(place.error() instanceof IllegalArgumentException);
        Answer<Boolean> key = new Answer<>();
        api.checkAccessKey("", key);
        assertTrue(key.error() instanceof IllegalArgumentException);
        Answer<PlaceDetails2> details = new Answer<>();
        api.getPlaceDetails("", details);
        assertTrue(details.error() instanceof IllegalArgumentException);
    }

    @Test
    public void unparseableBodiesGiveParseErrorAndA304WithoutCacheGivesNull() throws Exception {
        Answer<Place> place = new Answer<>();
        // A 200 body without the required Place fields arrives as ParseError. The Call argument is
        // passed as null.
        new ResponseCallbackAdapter<>(place, PellatroJsonParser::parsePlace).onResponse(null, response(200, "{\"_id\":\"p\"}", null));
        assertTrue(place.error() instanceof ParseError);

        Answer<VenueData> data = new Answer<>();
        new ApiResponseCallback<>(data, MapDataJsonParser::parseVenue, true).onResponse(null, response(200, "not json", null));
        assertTrue(data.error() instanceof ParseError);

        Answer<VenueData> notModified = new Answer<>();
        // The outer response is 200 but its network response is 304; with false as the third
        // argument, this succeeds with a null result instead of parsing the body.
        new ApiResponseCallback<>(notModified, MapDataJsonParser::parseVenue, false).onResponse(null, response(200, "{}", response(304, null, null)));
        assertNull(notModified.get());

        // A timeout, which comes without a cause, reaches the caller as itself.
        Answer<VenueData> timedOut = new Answer<>();
        new ApiResponseCallback<>(timedOut, MapDataJsonParser::parseVenue, true).onFailure(null, new SocketTimeoutException("timeout"));
        assertTrue(timedOut.error() instanceof SocketTimeoutException);
    }

    /**
     * Builds an OkHttp response by hand. A null body leaves it without one, and networkResponse is
     * attached as given, possibly null.
     */
    private static Response response(int code, String body, Response networkResponse) {
        Response.Builder builder = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .networkResponse(networkResponse);
        return body == null ? builder.build() : builder.body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    /**
     * Fails unless the list holds exactly one element, then returns that element.
     */
    private static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** One answer of a ResultCallback or ApiCallback, which may come on any thread. */
    static class Answer<T> implements ResultCallback<T>, ApiCallback<T> {
        /**
         * Holds the pair of result and error; CompletableFuture keeps only its first completion,
         * so a second callback is ignored.
         */
        private final CompletableFuture<Object[]> future = new CompletableFuture<>();

        @Override
        public void onSuccess(T result) {
            future.complete(new Object[]{result, null});
        }

        @Override
        public void onError(Throwable t) {
            // A null throwable is replaced, so error() still sees an error and get() still fails.
            future.complete(new Object[]{null, t == null ? new AssertionError("error without cause") : t});
        }

        @SuppressWarnings("unchecked")
        T get() throws Exception {
            // Waits up to ten seconds, so an Answer that is never called fails with a
            // TimeoutException.
            Object[] answer = future.get(10, TimeUnit.SECONDS);
            if (answer[1] != null) {
                // A failed call throws with the original error as its cause, so the test output
                // shows it.
                throw new AssertionError("call failed", (Throwable) answer[1]);
            }
            return (T) answer[0];
        }

        Throwable error() throws Exception {
            Object[] answer = future.get(10, TimeUnit.SECONDS);
            // A success here fails the test with a message naming the result that came back.
            assertTrue("expected an error, got " + answer[0], answer[1] != null);
            return (Throwable) answer[1];
        }
    }

    /**
     * Collects whichever of the three callbacks fires first into one future, and each test casts
     * the value to the type it expects.
     */
    static class IssueAnswer implements IssueCallback {
        final CompletableFuture<Object> future = new CompletableFuture<>();

        @Override
        public void onRequestFailed(Throwable throwable) {
            future.complete(throwable);
        }

        @Override
        public void onIssueCreated(Issue issue) {
            future.complete(issue);
        }

        @Override
        public void onIssueRejected(ApiError error) {
            future.complete(error);
        }
    }
}
