/*
 * Runs a real PellatroView under Robolectric against a server started for each test. Results are
 * read from the map's style sources and layers, from its camera, and from strings that listeners
 * append to events. open lays the view out, waits for the MapController, and registers those
 * listeners. API answers come on other threads and are posted to the main looper, so checks go
 * through waitFor, which idles the looper until a condition holds. HeldVenueApi is swapped into
 * the presenter by reflection so a test can release venue data and content answers in any order.
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.config.PellatroConfiguration;
import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.manualprovider.ManualIndoorLocationProvider;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.CacheAwareVenueApi;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueContent;
import io.pellatro.mapwizesdk.api.VenueData;
import io.pellatro.mapwizesdk.api.VenueQuery;
import stubserver.ApiStubServer;

/**
 * The map's features, each on a PellatroView against the API stand-in server and the Mapbox stand-in:
 * results are read back from the stand-in's style sources and camera and from the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class PellatroViewTest {

    /**
     * When the view is told to centre on venue1 it must land on VENUE1's latitude within 1e-7
     * (last test). Both points must also fall inside their venues for the camera to enter them.
     */
    private static final LatLng VENUE1 = new LatLng(45.0001797, 5.0003811);
    private static final LatLng VENUE2 = new LatLng(45.0000898, 5.0027314);
    /**
     * A new server for each test, shut down in stopServer.
     */
    private ApiStubServer server;

    private PellatroView view;
    private MapController controller;
    /**
     * Listener output as "kind:value" strings. Tests clear it before a step so that contains and
     * indexOf see only that step's events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Replaced each time the listener reports direction modes. Tests take modes.get(0) to request
     * directions, so a venue must have been entered first.
     */
    private final List<DirectionMode> modes = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ApiStubServer();
        // The port comes from the stubserver.port system property.
        server.start(Integer.getInteger("stubserver.port"));
    }

    @After
    public void stopServer() throws Exception {
        // A test can fail before open has created a view.
        if (view != null) {
            view.onDestroy();
        }
        server.shutdown();
    }

    private PellatroView open(MapOptions options) {
        Context context = RuntimeEnvironment.getApplication();
        view = new PellatroView(context, PellatroConfiguration.getInstance(), options);
        // Exact 1080×1920 measure and layout give the map a size. tap relies on this to project
        // coordinates to pixels inside the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // The controller arrives through this callback once the map is ready; every later call
        // uses it, so open blocks until it is set.
        view.setFeatureSelectListener(c -> controller = c);
        waitFor(() -> controller != null);
        // A null universe or floor is recorded as the word null, so exits and clears show up in
        // events too.
        controller.addOnVenueEnterListener(new MapController.OnVenueEnterListener() {
            public void onVenueWillEnter(Venue venue) { events.add("willEnter:" + venue.getId()); }
            public void onVenueEnterError(Venue venue, Throwable t) { events.add("enterError:" + venue.getId()); }
            public void onVenueEnter(Venue venue) { events.add("enter:" + venue.getId()); }
        });
        controller.addOnVenueExitListener(venue -> events.add("exit:" + venue.getId()));
        controller.addOnUniverseChangeListener(new MapController.OnUniverseChangeListener() {
            public void onUniverseChange(Universe u) { events.add("universe:" + (u == null ? null : u.getId())); }
            public void onUniverseChangeError(Universe u, Throwable t) { events.add("universeError:" + u.getId()); }
            public void onUniversesChange(List<Universe> universes) { events.add("universes:" + universes.size()); }
            public void onUniverseWillChange(Universe u) { events.add("universeWill:" + u.getId()); }
        });
        controller.addOnFloorChangeListener(new MapController.OnFloorChangeListener() {
            public void onFloorChange(Floor floor) { events.add("floor:" + (floor == null ? null : floor.getNumber())); }
            public void onFloorChangeError(Floor floor, Throwable t) { events.add("floorError:" + floor.getNumber()); }
            public void onFloorWillChange(Floor floor) { events.add("floorWill:" + floor.getNumber()); }
        });
        controller.addOnLanguageChangeListener(language -> events.add("language:" + language));
        controller.addOnFollowUserModeChangeListener(mode -> events.add("follow:" + mode));
        controller.addOnDirectionModesChangeListener(list -> { modes.clear(); modes.addAll(list); });
        // Records the step index, plus the place id when the step carries a place preview. The tap
        // test expects 2 on a venue, 1 on a place and 0 on empty map.
        controller.addOnClickListener(step -> events.add("click:" + step.getIndex()
                + (step.getPlacePreview() != null ? ":" + step.getPlacePreview().getId() : "")));
        return view;
    }

    /** Runs the main looper until the condition holds; the API answers on other threads. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s of wall-clock time. Each pass first runs everything posted to the
        // main looper, so the condition is checked only after an idle, even if it held from the
        // start.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets the API threads make progress between passes; an interrupt
                // is turned into a test failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Turns a callback API into a blocking call: it waits for the first success or error, rethrows
     * an error as an AssertionError with its cause, and otherwise returns the first result.
     */
    private static <T> T fetch(Consumer<ResultCallback<T>> call) {
        List<T> result = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        call.accept(new ResultCallback<T>() {
            public void onSuccess(T t) { result.add(t); }
            public void onError(Throwable t) { errors.add(t); }
        });
        waitFor(() -> !result.isEmpty() || !errors.isEmpty());
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.get(0));
        }
        return result.get(0);
    }

    private PellatroApi api() {
        // Uses the same configuration instance as the view opened in open.
        return ApiRegistry.getApiFor(PellatroConfiguration.getInstance());
    }

    private MapboxMap map() {
        return view.mapboxMap;
    }

    /**
     * Collects the _id of every feature in the source, with no filter, and sorts them so
     * assertions do not depend on order. Duplicates are kept, which is why venue1 appears twice.
     */
    private List<String> ids(String sourceId) {
        List<String> ids = new ArrayList<>();
        for (Feature feature : ((GeoJsonSource) map().getStyle().getSource(sourceId)).querySourceFeatures(null)) {
            ids.add(feature.getStringProperty("_id"));
        }
        Collections.sort(ids);
        return ids;
    }

    private int count(String sourceId) {
        return ((GeoJsonSource) map().getStyle().getSource(sourceId)).querySourceFeatures(null).size();
    }

    private void moveCamera(LatLng target, double zoom) {
        // Jumps the camera without animation.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    private void enterVenue1() {
        moveCamera(VENUE1, 18);
        // Waits for the places as well as the enter event, because later steps look up and tap
        // places right away.
        waitFor(() -> events.contains("enter:venue1") && count("place-symbol-source") > 0);
    }

    private void tap(LatLng point) {
        // Projects with the current camera, then sends a down and an up at the same pixel 50 ms
        // apart.
        PointF p = map().getProjection().toScreenLocation(point);
        long now = SystemClock.uptimeMillis();
        view.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /**
     * The presenter's venue data and content requests, each held until the test sends it (answer)
     * or fails it.
     */
    private static class HeldVenueApi extends CacheAwareVenueApi {
        /**
         * Entry i sends the presenter's i-th venue request, in the order they were made; nothing
         * goes out until a test runs it.
         */
        final List<Runnable> calls = new CopyOnWriteArrayList<>();
        /**
         * The presenter's own callbacks at the same indices, so a test can fail request i directly
         * without sending it.
         */
        final List<ApiCallback<?>> callbacks = new CopyOnWriteArrayList<>();
        /**
         * Counts answers delivered through the counting wrappers, so answer can tell when its own
         * request has come back.
         */
        final AtomicInteger answered = new AtomicInteger();

        HeldVenueApi() {
            super(PellatroConfiguration.getInstance());
        }

        @Override
        public void getVenueData(String id, boolean si, boolean live, ApiCallback<VenueData> callback) {
            // The real request is made only when the stored Runnable runs.
            held(callback, counted -> super.getVenueData(id, si, live, counted));
        }

        @Override
        public void getVenueContent(String id, String universeId, Double floor, boolean si, boolean live, ApiCallback<VenueContent> callback) {
            held(callback, counted -> super.getVenueContent(id, universeId, floor, si, live, counted));
        }

        private <T> void held(ApiCallback<T> callback, Consumer<ApiCallback<T>> call) {
            ApiCallback<T> counted = new ApiCallback<T>() {
                // The count goes up after the presenter's callback returns, so a higher count
                // means the presenter has already seen the answer.
                public void onSuccess(T t) { callback.onSuccess(t); answered.incrementAndGet(); }
                public void onError(Throwable t) { callback.onError(t); answered.incrementAndGet(); }
            };
            // Both lists are appended together to keep their indices aligned.
            callbacks.add(callback);
            calls.add(() -> call.accept(counted));
        }
    }

    private HeldVenueApi holdVenueApi() throws Exception {
        HeldVenueApi api = new HeldVenueApi();
        // Replaces the private venueApi field declared on MapPresenter in the controller object,
        // so the controller must be a MapPresenter. Requests made before the swap went to the
        // original API.
        Field field = MapPresenter.class.getDeclaredField("venueApi");
        field.setAccessible(true);
        field.set(controller, api);
        return api;
    }

    /** Sends the i-th held request once it is made, and runs what its answer posts. */
    private static void answer(HeldVenueApi api, int i) {
        waitFor(() -> api.calls.size() > i);
        // Takes the count before sending, so the wait below ends only when this request's answer
        // has arrived.
        int answered = api.answered.get();
        api.calls.get(i).run();
        waitFor(() -> api.answered.get() > answered);
        // One more idle runs whatever the answer's callback posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantLabKey() {
        List<Boolean> granted = new CopyOnWriteArrayList<>();
        // Errors are recorded as false, but the wait also needs venue2 to appear, so a refused key
        // ends in a timeout.
        controller.grantAccess("LAB-KEY-2026", new ResultCallback<Boolean>() {
            public void onSuccess(Boolean result) { granted.add(result); }
            public void onError(Throwable t) { granted.add(false); }
        });
        waitFor(() -> !granted.isEmpty() && ids("venue-source").contains("venue2"));
    }

    private Venue venue(String id) {
        // Fetches every venue with an empty query; it needs no view, so it can run before open.
        for (Venue venue : this.<List<Venue>>fetch(cb -> api().getVenues(new VenueQuery.Builder().build(), cb))) {
            if (venue.getId().equals(id)) {
                return venue;
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void mapLoadsItsStyleAndShowsTheVenues() {
        open(new MapOptions.Builder().build());
        waitFor(() -> ids("venue-source").contains("venue1"));
        // the venue's marker and outline; the private venue stays hidden
        assertEquals(java.util.Arrays.asList("venue1", "venue1"), ids("venue-source"));
        assertNotNull(map().getStyle().getLayer("venue-layer"));
        assertNotNull(map().getStyle().getLayer("direction-dash-layer"));
        assertNotNull(map().getStyle().getImage("pellatro_default_marker_icon"));
        // direction marker titles take the map's colour, here the resource colour
        Object titleColor = ((SymbolLayer) map().getStyle().getLayer("direction-marker-layer")).getTextColor().value;
        // The colour expression is evaluated at zoom 0 with no feature and must give the resource
        // colour.
        assertEquals("#c51586", ((Expression) titleColor).evaluate(null, 0));
    }

    @Test
    public void aMoveToAPositionBeforeTheMapIsReadyIsDroppedAndMovesTheCameraOnceItIs() {
        // The fifth argument is the zoom the test later reads back (19).
        LocationInfo position = new LocationInfo(null, null, null, VENUE1, 19.0, 0.0, 0.0, 0.0, null);
        PellatroView early = new PellatroView(RuntimeEnvironment.getApplication(), PellatroConfiguration.getInstance(), new MapOptions.Builder().build());
        early.moveToPosition(position, 0);
        // The early view is destroyed without ever becoming ready, and its move must not reach the
        // view opened next.
        early.onDestroy();

        open(new MapOptions.Builder().build());
        controller.centerOnLocation(position, 0);
        // Read with no waitFor: with a duration of 0 the camera is already moved when
        // centerOnLocation returns.
        assertEquals(19, map().getCameraPosition().zoom, 1e-9);
    }

    @Test
    public void venueIsEnteredWhenTheCameraComesCloseAndLeftWhenItGoesAway() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        assertEquals("venue1", controller.getVenue().getId());
        // Will-enter must come before enter.
        assertTrue(events.indexOf("willEnter:venue1") < events.indexOf("enter:venue1"));
        assertTrue(ids("place-symbol-source").contains("place-cafe"));
        // The floor's wall layer is added separately from the places, so the test waits for it.
        waitFor(() -> map().getStyle().getLayer("fill-layer-walls-0") != null);

        // A point far from both venues, so neither stays under the centre or in view.
        moveCamera(new LatLng(46, 6), 18);
        waitFor(() -> events.contains("exit:venue1"));
        assertNull(controller.getVenue());
        assertEquals(0, count("place-symbol-source"));
    }

    @Test
    public void aRefreshAnsweredAfterTheVenueWasLeftDoesNotBringItBack() throws Exception {
        open(new MapOptions.Builder().build());
        HeldVenueApi api = holdVenueApi();
        moveCamera(VENUE1, 18);
        // Request 0 is answered before anything else; the two answers below follow the entry.
        answer(api, 0);
        answer(api, 1); // entered: the refresh asks for the venue data
        answer(api, 2); // and then for the content
        assertTrue(events.contains("enter:venue1"));

        moveCamera(new LatLng(46, 6), 18);
        waitFor(() -> events.contains("exit:venue1"));
        // Request 3 is answered only after the exit; the assertions require the presenter to
        // ignore it rather than restore venue1 or its places.
        answer(api, 3);
        assertNull(controller.getVenue());
        assertEquals(0, count("place-symbol-source"));
    }

    @Test
    public void lateAnswersForTheVenueLeftDoNotTakeOverTheNextVenue() throws Exception {
        open(new MapOptions.Builder().build());
        // venue2 is listed only after the key is granted.
        grantLabKey();
        HeldVenueApi api = holdVenueApi();
        // venue1's refresh is still out when venue2 is entered
        moveCamera(VENUE1, 18);
        answer(api, 0);
        answer(api, 1);
        moveCamera(VENUE2, 18);
        // venue2's requests 3 and 4 are answered before venue1's content request 2. The late
        // answer must not switch the venue or universe back.
        answer(api, 3);
        answer(api, 4);
        answer(api, 2);
        assertEquals("venue2", controller.getVenue().getId());
        assertEquals("univ2", controller.getUniverse().getId());
        // Exactly six requests have been made at this point.
        assertEquals(6, api.calls.size());

        // venue1's content fails after venue2 was chosen again
        moveCamera(VENUE1, 18);
        waitFor(() -> api.calls.size() == 7);
        moveCamera(VENUE2, 18);
        waitFor(() -> api.calls.size() == 8);
        events.clear();
        // Fails venue1's content request through the presenter's own callback. This skips the
        // request and the answered count.
        api.callbacks.get(6).onError(new Exception("offline"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("venue2", controller.getVenue().getId());
        // After the clear, the only event is venue1's exit: the failure reports no enter error and
        // venue2 stays.
        assertEquals(Collections.singletonList("exit:venue1"), events);
    }

    @Test
    public void floorsUniversesAndLanguageChangeWithTheirListenersTold() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        events.clear();

        controller.setFloor(1.0);
        waitFor(() -> events.contains("floor:1.0"));
        // The first event after setFloor is floorWill carrying 0.0; floor:1.0 follows.
        assertEquals("floorWill:0.0", events.get(0));
        assertEquals(Double.valueOf(1.0), controller.getFloor());
        // Floor 1's places replace floor 0's in the place source.
        assertTrue(ids("place-symbol-source").contains("place-room-101"));

        // Selecting the universe already current still fires will-change and change.
        controller.selectUniverse(controller.getUniverse());
        waitFor(() -> events.contains("universe:univ1"));
        assertTrue(events.contains("universeWill:univ1"));

        controller.setLanguageForVenue("fr", controller.getVenue());
        // Checked without waiting: the language and its event are applied within the call.
        assertEquals("fr", controller.getLanguage());
        assertTrue(events.contains("language:fr"));
    }

    @Test
    public void animateCameraMovesToTheLatLngFloorAndSwitchesTheFloor() {
        open(new MapOptions.Builder().build());
        enterVenue1();

        // The target carries floor 1.0, so the animation also switches the floor; the test waits
        // for that floor event before reading the camera.
        controller.animateCamera(new LatLngFloor(45.0002, 5.0004, 1.0), 19, 300);
        waitFor(() -> events.contains("floor:1.0"));
        assertEquals(45.0002, map().getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(19, map().getCameraPosition().zoom, 1e-9);
    }

    @Test
    public void placeSelectionIsShownAndCleared() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        Place cafe = fetch(cb -> api().getPlace("place-cafe", cb));

        controller.selectPlace(cafe);
        // Selecting a place adds two features with its id to the marker line source;
        // clearSelection empties it within the call.
        assertEquals(java.util.Arrays.asList("place-cafe", "place-cafe"), ids("marker-line-source"));

        controller.clearSelection();
        assertEquals(0, count("marker-line-source"));
    }

    @Test
    public void markersAreAddedAndRemoved() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        MapMarker marker = MapMarker.create(new LatLngFloor(45.0002, 5.0004, 0.0), null);

        controller.addMarkers(Collections.singletonList(marker));
        // The marker source holds exactly the added marker, under the id MapMarker gave it.
        assertEquals(Collections.singletonList(marker.getId()), ids("marker-symbol-source"));

        controller.removeMarkers();
        assertEquals(0, count("marker-symbol-source"));
    }

    @Test
    public void aConfigThatCannotBeFetchedReportsAnInvalidApiKey() throws Exception {
        // A configuration of its own has no flag cached from an earlier fetch to fall back on.
        PellatroConfiguration configuration = new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "YOUR_PELLATRO_API_KEY")
                .serverUrl(System.getProperty("pellatro.serverUrl")).build();
        // The server is shut down before the view exists, so the view's very first configuration
        // fetch fails.
        server.shutdown();
        List<String> failures = new CopyOnWriteArrayList<>();
        view = new PellatroView(RuntimeEnvironment.getApplication(), configuration, new MapOptions.Builder().build());
        view.setLoadingFailedCallback(failures::add);

        waitFor(() -> failures.contains("Invalid api key"));
        // The logo view is absent from the view after this failure.
        assertNull(view.findViewById(io.pellatro.mapwizesdk.R.id.pellatro_logo));
    }

    @Test
    public void aTapSelectsTheVenueOrPlaceUnderItOrReportsThePosition() {
        open(new MapOptions.Builder().build());
        // At zoom 14 the venue is visible but not entered, so the tap lands on the venue itself.
        moveCamera(VENUE1, 14);
        waitFor(() -> ids("venue-source").contains("venue1"));
        tap(VENUE1);
        waitFor(() -> events.contains("click:2"));

        enterVenue1();
        Place cafe = fetch(cb -> api().getPlace("place-cafe", cb));

        tap(cafe.getLocation());
        waitFor(() -> events.contains("click:1:place-cafe"));

        // A point inside venue1 with no place under it gives index 0.
        tap(new LatLng(45.0003, 5.0001));
        waitFor(() -> events.contains("click:0"));
    }

    @Test
    public void directionIsShownAsRouteLinesAndMarkersAndCleared() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        Place entrance = fetch(cb -> api().getPlace("place-entrance", cb));
        Place cafe = fetch(cb -> api().getPlace("place-cafe", cb));
        // Directions use the first mode reported after entering venue1.
        Direction direction = fetch(cb -> api().getDirections(entrance, cafe, modes.get(0), cb));
        MarkerStyle start = new MarkerStyle.Builder().setIconName("pellatro_default_direction_start_marker_icon").build();
        MarkerStyle end = new MarkerStyle.Builder().setIconName("pellatro_default_direction_end_marker_icon").build();

        controller.startRouteTo(direction, new DirectionOptions.Builder().setStartMarker(start).setEndMarker(end).build());
        waitFor(() -> count("direction-line-layer") > 0);
        // Exactly two direction markers, one for the start and one for the end style.
        assertEquals(2, count("direction-marker-symbol-source"));
        assertEquals(direction, controller.getDirection());

        controller.removeDirection();
        // Both sources are emptied within removeDirection, with no wait.
        assertEquals(0, count("direction-line-layer"));
        assertEquals(0, count("direction-marker-symbol-source"));
    }

    @Test
    public void aTapOnAFloorChangeLabelGoesBeforeThePlaceUnderItAndSwitchesTheFloor() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        Place entrance = fetch(cb -> api().getPlace("place-entrance", cb));
        Place room = fetch(cb -> api().getPlace("place-room-101", cb));
        Direction direction = fetch(cb -> api().getDirections(entrance, room, modes.get(0), cb));
        controller.startRouteTo(direction, new DirectionOptions.Builder().build());
        // The first leg ends where the route changes floor; tapping its last point hits the
        // floor-change label.
        List<LatLng> firstLeg = direction.getRoutes().get(0).getPath();
        events.clear();

        tap(firstLeg.get(firstLeg.size() - 1));
        waitFor(() -> events.contains("floor:1.0"));
        // The label takes the tap, so no click reaches the place beneath it.
        assertFalse(events.toString().contains("click"));
    }

    @Test
    public void navigationSnapsTheUserToTheRouteAndReportsProgress() throws Exception {
        open(new MapOptions.Builder().build());
        enterVenue1();
        Place cafe = fetch(cb -> api().getPlace("place-cafe", cb));
        List<Point3D> positions = new CopyOnWriteArrayList<>();
        NavigationUpdateListener listener = new NavigationUpdateListener() {
            public void onNavigationError(Throwable error) { events.add("navigationError"); }
            public boolean onPositionChanged(Point3D position) { positions.add(position); return false; }
            public void onNavigationStarted() { events.add("navigationStarted"); }
            public void onNavigationWillStart() { events.add("navigationWillStart"); }
            public void onNavigationStopped() { events.add("navigationStopped"); }
        };
        // With no location provider set, startNavigation throws and does not start.
        assertThrows(NavigationException.class, () -> controller.startNavigation(cafe, modes.get(0), new DirectionOptions.Builder().build(), listener));

        ManualIndoorLocationProvider provider = new ManualIndoorLocationProvider();
        controller.setLocationProvider(provider);
        // The user is placed on floor 0 inside venue1 before navigation is asked for.
        provider.setIndoorLocation(new IndoorLocation("test", 45.00005, 5.0002, 0.0, System.currentTimeMillis()));
        controller.startNavigation(cafe, modes.get(0), new DirectionOptions.Builder().build(), listener);
        waitFor(() -> events.contains("navigationStarted") && !positions.isEmpty());
        assertTrue(events.contains("navigationWillStart"));
        assertTrue(positions.get(0).getDistanceToEnd() > 0);
        // The time to the end must equal the distance to the end divided by 1.3.
        assertEquals(positions.get(0).getDistanceToEnd() / 1.3, positions.get(0).getTimeToEnd(), 1e-6);
        assertTrue(count("navigation-layer") > 0);

        controller.stopNavigation();
        // stopNavigation tells the listener and clears the navigation layer within the call.
        assertTrue(events.contains("navigationStopped"));
        assertEquals(0, count("navigation-layer"));
    }

    @Test
    public void theUserLocationShowsAndTheFollowModesFollowIt() {
        open(new MapOptions.Builder().build());
        enterVenue1();
        ManualIndoorLocationProvider provider = new ManualIndoorLocationProvider();
        controller.setLocationProvider(provider);
        provider.setIndoorLocation(new IndoorLocation("test", 45.0002, 5.0004, 0.0, System.currentTimeMillis()));
        LocationComponent component = map().getLocationComponent();
        waitFor(() -> component.getLastKnownLocation() != null);
        assertEquals(45.0002, component.getLastKnownLocation().getLatitude(), 1e-9);
        // The same location reaches both the map's location component and the controller.
        assertEquals(45.0002, controller.getUserLocationValue().getLatitude(), 1e-9);

        controller.setFollowUserMode(UserTrackingMode.FOLLOW_USER);
        // The test pins the camera-mode integer each follow mode must set on the component: 24 for
        // FOLLOW_USER, 8 for NONE.
        assertEquals(24, component.getCameraMode());
        assertTrue(events.contains("follow:FOLLOW_USER"));
        controller.setFollowUserMode(UserTrackingMode.NONE);
        assertEquals(8, component.getCameraMode());
        assertEquals(UserTrackingMode.NONE, controller.getFollowMode());
    }

    @Test
    public void anAccessKeyIsGrantedAndTheVenuesRefresh() {
        open(new MapOptions.Builder().build());
        waitFor(() -> ids("venue-source").contains("venue1"));
        // Before the key is granted, venue2 is absent from the venue source.
        assertFalse(ids("venue-source").contains("venue2"));
        List<Boolean> granted = new CopyOnWriteArrayList<>();

        controller.grantAccess("LAB-KEY-2026", new ResultCallback<Boolean>() {
            public void onSuccess(Boolean result) { granted.add(result); }
            public void onError(Throwable t) { granted.add(false); }
        });
        waitFor(() -> !granted.isEmpty() && ids("venue-source").contains("venue2"));
        assertEquals(Boolean.TRUE, granted.get(0));
    }

    @Test
    public void mapOptionsCentreFloorUniverseAndLanguageAreAppliedAtStart() {
        // Both lookups run before open, straight against the API, since the options need the
        // parsed venue and universe.
        Venue venue1 = venue("venue1");
        Universe universe = fetch(cb -> api().getUniverse("univ1", cb));
        open(new MapOptions.Builder().setCenterOnVenueId(venue1).setFloor(1.0).setUniverseId(universe).setLanguage("fr").build());
        // Checked right after open: the start centre is applied as soon as the controller exists.
        assertEquals(VENUE1.getLatitude(), map().getCameraPosition().target.getLatitude(), 1e-7);

        // The floor, universe and language options take effect only once the venue has been
        // entered, hence the wait.
        waitFor(() -> controller.getVenue() != null && controller.getFloor() != null);
        assertEquals(Double.valueOf(1.0), controller.getFloor());
        assertEquals("univ1", controller.getUniverse().getId());
        assertEquals("fr", controller.getLanguage());
    }
}
