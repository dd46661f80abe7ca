/*
 * Each test gets a fresh ApiStubServer from AppRun.startServer and drives MapActivity under
 * Robolectric through simulated GPS fixes, clicks, synthetic map taps, activity results and
 * permission results. It then asserts on map state, toasts, dialogs, started intents and the log
 * lines tagged FirebaseAnalytics or FirebaseCrashlytics that ShadowLog captures. The launch
 * helpers wait until pellatroMap exists, because every assertion on the map goes through it. The
 * fields server, controller and activity are shared: some tests swap the server or recreate the
 * activity, and stop tears down whatever they hold at the end.
 */
package io.pellatro.app;

import static io.pellatro.app.offline.OfflineManagementActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import com.telmeno.naosdk.managers.NaoServiceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.config.PellatroConfiguration;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import okhttp3.Dispatcher;
import stubserver.ApiStubServer;

/**
 * What MapActivity does, end to end, against the API stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * A fix at these coordinates lies within the venue's 1000 m radius and starts its socket
     * provider. The fixes at 45.02, 5.0 used below count as far from every venue.
     */
    private static final double TOWER_LAT = 45.0001797;
    private static final double TOWER_LNG = 5.0003811;

    /**
     * Reassigned by the test that restarts the server on edited data, so stop always shuts down
     * whichever server is current.
     */
    private ApiStubServer server;
    /**
     * Null until launch. Stop tears down the activity only when this is non-null, so a test that
     * destroys the activity itself resets it to null.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /**
     * setup runs create, start, resume and visible. The wait then blocks until pellatroMap is
     * assigned, because the map is set up only after the main looper has run.
     */
    private void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        activity = controller.get();
        AppRun.waitFor(() -> activity.pellatroMap != null);
    }

    private void launchWithLink(String url) throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Passes no altitude, so the Location reports no altitude at all rather than an altitude of
     * zero.
     */
    private void simulateFix(double latitude, double longitude) {
        simulateFix(latitude, longitude, null);
    }

    /**
     * Builds a GPS-provider fix and hands it to the shadow LocationManager, which delivers it to
     * the registered listeners. Both the wall-clock time and the elapsed-realtime nanos are set to
     * now, so the fix carries current timestamps on both clocks. Altitude is set only when one is
     * given.
     */
    private void simulateFix(double latitude, double longitude, Double altitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        if (altitude != null) {
            location.setAltitude(altitude);
        }
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Null until a location has reached the map. Tests match the provider string by substring,
     * such as "socket" or "Nao", to tell which provider is feeding the map.
     */
    private String userLocationProvider() {
        return activity.pellatroMap.getUserLocationValue() == null ? null : activity.pellatroMap.getUserLocationValue().getProvider();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null when the id is absent, so wait conditions can call it before the view exists.
     * Callers compare with the constant first, as in "x".equals(text(...)), which keeps a null
     * result from throwing.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * True if any captured log line under the tag contains the fragment. Only the fragment is
     * matched, never the whole line, so callers check individual fields of an event separately.
     */
    private boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no dialog has been shown yet. A dialog of another class would fail the cast.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Children are searched in index order and the first match wins, so the result follows the
        // tree's child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launchFromSplashShowsTheMapAndOnlyTheFirstFixRecentresIt() throws Exception {
        // The permission is granted before the splash screen starts, so the MapActivity it opens
        // can start location at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Whatever intent SplashActivity started is used unchanged, so its extras and flags are
        // covered as well.
        launch(shadowOf(splash).getNextStartedActivity());

        simulateFix(TOWER_LAT, TOWER_LNG);
        // The fix is within 1000 m of the tower, whose metadata starts the socket provider; its
        // locations then reach the map.
        AppRun.waitFor(() -> userLocationProvider() != null && userLocationProvider().contains("socket"));

        // The camera must still sit on the first fix to within 1e-9 degrees once socket locations
        // are flowing.
        LatLng target = activity.pellatroMap.getMapboxMap().getCameraPosition().target;
        assertEquals(TOWER_LAT, target.getLatitude(), 1e-9);
        assertEquals(TOWER_LNG, target.getLongitude(), 1e-9);
    }

    @Test
    public void aVenueWhoseMetadataNamesThePositioningSdkStartsItsProvider() throws Exception {
        // The stand-in's data with the tower's providers switched from the socket to the
        // positioning SDK, altitude 12 m being floor 1.
        File data = Files.createTempDirectory("stubdata").toFile();
        // Copies every file of the stub data directory into a temporary directory, so the edit
        // below leaves the shared data unchanged for other tests.
        for (File file : new File("stubs/stubserver/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        File venuesFile = new File(data, "venues.json");
        JSONArray venues = new JSONArray(new String(Files.readAllBytes(venuesFile.toPath()), StandardCharsets.UTF_8));
        // put replaces the whole indoorLocationProviders object of venues[0], so the socket entry
        // is gone rather than disabled.
        venues.getJSONObject(0).put("indoorLocationProviders", new JSONObject("{\"telmeno\": {\"enabled\": true, \"apiKey\": \"venue-key\", \"altitudes\": [{\"altitude\": 12, \"floor\": 1}]}}"));
        Files.write(venuesFile.toPath(), venues.toString().getBytes(StandardCharsets.UTF_8));
        // The running server is stopped and replaced by one that serves the edited copy, on the
        // port read from the stubserver.port system property.
        server.shutdown();
        server = new ApiStubServer(data);
        server.start(Integer.getInteger("stubserver.port"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            launch(new Intent(app, MapActivity.class));

            // A fresh fix is offered on every step, because the provider can start only after the
            // venue list has come back. The loop ends once the map's location comes from the Nao
            // provider.
            AppRun.waitFor(() -> {
                simulateFix(TOWER_LAT, TOWER_LNG, 12.0);
                return userLocationProvider() != null && userLocationProvider().contains("Nao");
            });
            // The fix's altitude of 12.0 matches the single altitude entry, which maps 12 to floor
            // 1, so the reported floor is exactly 1.0.
            assertEquals(1.0, activity.pellatroMap.getUserLocationValue().getFloor(), 0);
        } finally {
            // Teardown happens here, before stop runs. The activity is destroyed and controller is
            // nulled, so stop skips it, and the Nao service is stopped so it is not left running
            // for later tests.
            controller.pause().stop().destroy();
            controller = null;
            NaoServiceManager.stopService();
        }
    }

    @Test
    public void aFixFarFromEveryVenueStopsTheVenueProviderAndComingBackStartsItAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(new Intent(app, MapActivity.class));
        // Waits until the socket provider is feeding the map before the device moves away.
        AppRun.waitFor(() -> {
            simulateFix(TOWER_LAT, TOWER_LNG);
            return userLocationProvider() != null && userLocationProvider().contains("socket");
        });

        // The OS hands on a fix at most every 5 s of the looper's clock: each step offers one.
        AppRun.waitFor(() -> {
            // Compared with the tower, 45.02 is about 0.0198° further north, roughly 2.2 km and
            // well past the 1000 m radius, so the venue provider should stop.
            simulateFix(45.02, 5.0);
            return !userLocationProvider().contains("socket");
        });
        // Twenty idle steps with no new fix show that nothing restarts the socket provider by
        // itself.
        for (int i = 0; i < 20; i++) {
            AppRun.waitFor(() -> true);
        }
        assertFalse(userLocationProvider().contains("socket"));

        // Going back to the tower must start the provider again, so stopping it is not permanent.
        AppRun.waitFor(() -> {
            simulateFix(TOWER_LAT, TOWER_LNG);
            return userLocationProvider().contains("socket");
        });
    }

    @Test
    public void withoutTheLocationPermissionNoLocationStartsUntilItIsGranted() throws Exception {
        // No permission was granted, so the launch must have requested ACCESS_FINE_LOCATION as the
        // first permission of its request.
        launch(new Intent(app, MapActivity.class));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered straight to onRequestPermissionsResult with no system dialog.
        // After a fix and twenty idle steps the map must still have no location.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        simulateFix(TOWER_LAT, TOWER_LNG);
        for (int i = 0; i < 20; i++) {
            AppRun.waitFor(() -> true);
        }
        assertNull(activity.pellatroMap.getUserLocationValue());

        // The shadow grant comes before the GRANTED result, so any permission check the activity
        // makes on that result also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.waitFor(() -> {
            simulateFix(TOWER_LAT, TOWER_LNG);
            return activity.pellatroMap.getUserLocationValue() != null;
        });
    }

    @Test
    public void aSharedPlaceLinkInTheViewIntentOpensItsVenueAndFloorWithTheCameraAtThePlaceAtItsZoom() throws Exception {
        // The place link names the venue alias and the place alias in its path, and its zoom query
        // sets the camera zoom.
        launchWithLink("https://maps.example/p/sample-tower/room-101?zoom=19");

        // The venue and floor 1 are awaited together, so the camera assertions run only after the
        // switch to the place's floor.
        AppRun.waitFor(() -> activity.pellatroMap.getVenue() != null && Double.valueOf(1).equals(activity.pellatroMap.getFloor()));
        assertEquals("venue1", activity.pellatroMap.getVenue().getId());
        CameraPosition camera = activity.pellatroMap.getMapboxMap().getCameraPosition();
        // The expected target is the place's position in the stub data, not the tower's: latitude
        // and longitude within 1e-9 degrees and zoom exactly 19.
        assertEquals(45.0001797, camera.target.getLatitude(), 1e-9);
        assertEquals(5.0006987, camera.target.getLongitude(), 1e-9);
        assertEquals(19, camera.zoom, 0);
    }

    @Test
    public void aDirectionLinkInThePellatroUrlExtraShowsTheRoute() throws Exception {
        // The link arrives as a pellatroUrl string extra on an explicit intent, not as intent
        // data.
        Intent intent = new Intent(app, MapActivity.class);
        intent.putExtra("pellatroUrl", "https://maps.example/d/sample-tower/entrance/cafe");
        launch(intent);

        AppRun.waitFor(() -> activity.pellatroMap.getDirection() != null);
        // Only the start of the direction event's log line is matched; its fields are not checked.
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "direction {"));
        // Shown before any venue was entered, the route is told once its venue is.
        AppRun.waitFor(() -> logged("FirebaseCrashlytics", "Start direction in venue : venue1"));
    }

    @Test
    public void theSignInLinkSignsInAndSignOutClearsTheDrawer() throws Exception {
        // The sign-in link uses the app's own scheme with a token query parameter. The stub server
        // answers that token with a user whose name and email fill the drawer header.
        launchWithLink("pellatro://?token=token-alice");

        AppRun.waitFor(() -> "Alice Martin".equals(text(activity.getWindow().getDecorView(), R.id.userName)));
        assertEquals("alice@example.com", text(activity.getWindow().getDecorView(), R.id.userEmail));
        // Once a user is signed in, the login row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.loginContentLayout).getVisibility());

        // After signing out the login row shows again, and the name field holds the empty string
        // rather than null because the view still exists.
        click(R.id.logoutContentLayout);
        AppRun.waitFor(() -> activity.findViewById(R.id.loginContentLayout).getVisibility() == View.VISIBLE);
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.userName));
    }

    @Test
    public void aFailedSignOutShowsSignoutError() throws Exception {
        launch(new Intent(app, MapActivity.class));
        // The server is down before the click, so the sign-out request fails and the activity
        // reports it with the signout_error toast.
        server.shutdown();

        click(R.id.logoutContentLayout);
        AppRun.waitFor(() -> app.getString(R.string.signout_error).equals(lastToast()));
    }

    @Test
    public void theQrButtonOpensTheScannerAndTheMapAppliesTheScannedLink() throws Exception {
        launchWithLink("https://maps.example/v/sample-tower");
        AppRun.waitFor(() -> activity.pellatroMap.getVenue() != null);
        // The QR button is reached by its position among the children of pellatro_map_root, not by
        // id.
        ViewGroup mapRoot = activity.findViewById(io.pellatro.mapwizeui.R.id.pellatro_map_root);
        // setupQrButton adds the QR button, then the offline banner.
        AppRun.waitFor(() -> mapRoot.getChildAt(mapRoot.getChildCount() - 1) instanceof io.pellatro.app.offline.OfflineUpdateView);
        // The second-to-last child is the QR button, because the offline banner is added after it.
        // The wait above ensures both children exist.
        mapRoot.getChildAt(mapRoot.getChildCount() - 2).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        // Returns a result the way ScannerActivity does, with the scanned link in the url extra.
        // The map then opens the place's details.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("url", "https://maps.example/p/sample-tower/cafe"));
        AppRun.waitFor(() -> "Cafe".equals(text(activity.getWindow().getDecorView(), io.pellatro.mapwizeui.R.id.pellatro_details_title)));
        assertEquals("venue1", activity.pellatroMap.getVenue().getId());
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "place_select {") && logged("FirebaseAnalytics", "place_id=place-cafe"));
    }

    /**
     * Each child of the container must be a ViewGroup whose second child is a TextView, or the
     * casts throw. The labels come back in display order, so assertions check both presence and
     * order.
     */
    private List<String> detailsTexts(int containerId) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup entry = (ViewGroup) container.getChildAt(i);
            texts.add(((TextView) entry.getChildAt(1)).getText().toString());
        }
        return texts;
    }

    private void showPlace(String alias, String title) throws Exception {
        // Delivers a place link as a scanner result with request code 0, then waits until the
        // details title shows the expected place.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("url", "https://maps.example/p/sample-tower/" + alias));
        AppRun.waitFor(() -> title.equals(text(activity.getWindow().getDecorView(), io.pellatro.mapwizeui.R.id.pellatro_details_title)));
    }

    @Test
    public void placeDetailsShowOnlyTheActionsThePlaceAndTheSettingsAllow() throws Exception {
        launchWithLink("https://maps.example/v/sample-tower");
        AppRun.waitFor(() -> activity.pellatroMap.getVenue() != null);

        showPlace("cafe", "Cafe");
        // The cafe has a phone and no website; MapActivity shows the information button and no
        // report row.
        assertEquals(Arrays.asList("Call", "Information"), detailsTexts(io.pellatro.mapwizeui.R.id.pellatro_details_actions));
        assertFalse(detailsTexts(io.pellatro.mapwizeui.R.id.pellatro_details_rows).contains("Report"));
        // The first action is Call, as the list above shows, so clicking it must start ACTION_DIAL
        // with the place's phone number as a tel: URI.
        ViewGroup actions = activity.findViewById(io.pellatro.mapwizeui.R.id.pellatro_details_actions);
        actions.getChildAt(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33 1 00 00 00 00", dial.getDataString());

        // Turning the device keeps one map, its venue and the open details; a tap opens another place.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        // Exactly one fragment means the map fragment was kept and not duplicated.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNotNull(activity.pellatroMap.getVenue());
        assertEquals("Cafe", text(activity.getWindow().getDecorView(), io.pellatro.mapwizeui.R.id.pellatro_details_title));
        // Tapping the entrance's coordinates replaces the open details with the entrance, which
        // offers only the Information action.
        tapMap(new LatLng(45.0001797, 5.0000508));
        AppRun.waitFor(() -> "Entrance".equals(text(activity.getWindow().getDecorView(), io.pellatro.mapwizeui.R.id.pellatro_details_title)));
        assertEquals(Arrays.asList("Information"), detailsTexts(io.pellatro.mapwizeui.R.id.pellatro_details_actions));

        // A full re-creation with the details open (as for a language change)
        // comes back without crashing, and the map still answers taps.
        controller.recreate();
        activity = controller.get();
        AppRun.waitFor(() -> activity.pellatroMap != null && activity.pellatroMap.getVenue() != null);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // A tap at the toilets' coordinates must still select a place on the rebuilt map.
        tapMap(new LatLng(45.0003144, 5.0003811));
        AppRun.waitFor(() -> "Toilets ground floor".equals(text(activity.getWindow().getDecorView(), io.pellatro.mapwizeui.R.id.pellatro_details_title)));
    }

    @Test
    public void theFloorControllerShowsTheVenueFloorsAndSwitchesFloor() throws Exception {
        launchWithLink("https://maps.example/v/sample-tower");
        ViewGroup floors = activity.findViewById(io.pellatro.mapwizeui.R.id.pellatro_floor_controller);
        // The sample tower has two floors, so the controller holds exactly two children once it is
        // visible.
        AppRun.waitFor(() -> floors.getVisibility() == View.VISIBLE && floors.getChildCount() == 2);

        // The floor view is found by the Double tag 1.0. findViewWithTag compares with equals, so
        // an Integer 1 would not match.
        View floorOne = floors.findViewWithTag(1.0);
        floorOne.performClick();
        AppRun.waitFor(() -> Double.valueOf(1).equals(activity.pellatroMap.getFloor()) && floorOne.isSelected());
    }

    @Test
    public void aCodeThatParseUrlRefusesShowsInvalidQrCode() throws Exception {
        launch(new Intent(app, MapActivity.class));

        // A URL whose path fits no link form is refused and reported with the invalid_qr_code
        // toast.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("url", "https://maps.example/unknown"));
        AppRun.waitFor(() -> app.getString(R.string.invalid_qr_code).equals(lastToast()));
    }

    @Test
    public void aLinkThatParseUrlRefusesOpensTheMapFromTheMainThread() throws Exception {
        // Only create runs, so the activity is neither started nor resumed yet.
        controller = Robolectric.buildActivity(MapActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/unknown"))).create();
        activity = controller.get();
        // The refusal arrives on a network thread; the map is set up only once the main looper runs.
        Dispatcher dispatcher = ApiRegistry.getHttpClient(PellatroConfiguration.getInstance()).dispatcher();
        // Polls OkHttp's dispatcher every 20 ms, up to 500 times (about 10 s), until no call is
        // queued or running, so the refusal has arrived before the check below.
        for (int i = 0; i < 500 && dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertFalse(logged("FirebaseCrashlytics", "Initialize map with options"));
        // Finishing the lifecycle lets the main looper run the posted work, and only then does
        // pellatroMap appear.
        controller.start().postCreate(null).resume().visible();
        AppRun.waitFor(() -> activity.pellatroMap != null);
    }

    /**
     * Opens the access key dialog from the menu row, types the key into its first EditText and
     * confirms. It then waits for a different dialog instance to replace the first, and returns
     * that dialog's message text.
     */
    private String submitAccessKey(String key) throws Exception {
        click(R.id.accessKeyItemLayout);
        AlertDialog dialog = latestDialog();
        findView(dialog.getWindow().getDecorView(), EditText.class).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> latestDialog() != dialog);
        return text(latestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void theAccessKeyDialogGrantsAKnownKeyAndRefusesOthers() throws Exception {
        launch(new Intent(app, MapActivity.class));

        // An empty key is refused just like an unknown one; only the key present in the stub data
        // is granted.
        assertEquals(app.getString(R.string.ACCESS_INVALID), submitAccessKey("NO-SUCH-KEY"));
        assertEquals(app.getString(R.string.ACCESS_INVALID), submitAccessKey(""));
        assertEquals(app.getString(R.string.ACCESS_GRANTED), submitAccessKey("LAB-KEY-2026"));
    }

    @Test
    public void websiteContactAndCreditsOpenFromTheMenu() throws Exception {
        launch(new Intent(app, MapActivity.class));

        click(R.id.aboutItemLayout);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.indoor-maps.example", website.getDataString());

        click(R.id.contactItemLayout);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The contact intent is wrapped in a chooser, so the email intent is read from its
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@indoor-maps.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.credits_text_view);
        // The credits row shows a dialog rather than starting an activity.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void theMenuButtonOpensTheDrawerAndBackClosesIt() throws Exception {
        launch(new Intent(app, MapActivity.class));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        click(io.pellatro.mapwizeui.R.id.pellatro_menu_button);
        // Nothing draws frames here, so each step runs the drawer's settling as a frame would.
        AppRun.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        // With the drawer open, back closes it instead of leaving the activity. isDrawerVisible
        // turns false only once the closing has fully settled.
        activity.onBackPressed();
        AppRun.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(Gravity.START);
        });
    }

    @Test
    public void pauseAndResumeAreLoggedAndStopLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(new Intent(app, MapActivity.class));
        // The tracker starts once the venue list has come back, which may be after the map is ready.
        VenueLocationTracker tracker = (VenueLocationTracker) field(activity, "locationProvider");
        AppRun.waitFor(tracker::isStarted);

        // While paused the activity logs app_status=-1. A fix followed by ten idle steps must not
        // reach the map, which shows location is stopped.
        controller.pause();
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "app_status=-1"));
        simulateFix(45.02, 5.0);
        for (int i = 0; i < 10; i++) {
            AppRun.waitFor(() -> true);
        }
        assertNull(activity.pellatroMap.getUserLocationValue());

        // Resume logs app_status=0, and a fresh fix must reach the map again.
        controller.resume();
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "app_status=0"));
        AppRun.waitFor(() -> {
            simulateFix(45.02, 5.0);
            return activity.pellatroMap.getUserLocationValue() != null;
        });
    }

    private void tapMap(LatLng point) {
        // The projection converts the LatLng into screen pixels of the current camera, so the
        // point must be on screen for the tap to land on it.
        PointF p = activity.pellatroMap.getMapboxMap().getProjection().toScreenLocation(point);
        View map = findView(activity.getWindow().getDecorView(), com.mapbox.mapboxsdk.maps.MapView.class);
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point are dispatched to the MapView, which
        // handles the pair as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void analyticsAndCrashReportsFollowTheMapListeners() throws Exception {
        launchWithLink("https://maps.example/v/sample-tower");

        // Entering the venue must leave both a crash-report line and a map_view analytics event
        // with app_status=1 and venue_id=venue1.
        AppRun.waitFor(() -> logged("FirebaseCrashlytics", "Venue entered : venue1"));
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "map_view {app_status=1") && logged("FirebaseAnalytics", "venue_id=venue1"));

        // A tap on the cafe selects it: both listeners of the UI's events hear of it.
        tapMap(new LatLng(45.0001797, 5.0006987));
        AppRun.waitFor(() -> logged("FirebaseCrashlytics", "Select place place-cafe"));
        AppRun.waitFor(() -> logged("FirebaseAnalytics", "place_select {") && logged("FirebaseAnalytics", "place_id=place-cafe"));
    }

    @Test
    public void theMapShowsTheLogoOnceTheConfigAnswersAndItsTapOpensTheAttributions() throws Exception {
        launch(new Intent(app, MapActivity.class));

        // The logo appears only after the configuration answers, so it is looked up again after
        // the wait rather than held from before.
        AppRun.waitFor(() -> activity.findViewById(io.pellatro.mapwizesdk.R.id.pellatro_logo) != null);
        activity.findViewById(io.pellatro.mapwizesdk.R.id.pellatro_logo).performClick();
        // The attribution dialog is recognised by the mapbox_link_tv view it contains.
        assertNotNull(latestDialog().findViewById(io.pellatro.mapwizesdk.R.id.mapbox_link_tv));
    }
}
