/*
 * Hosts the indoor map screen. It builds a MapFragment inside a drawer layout, feeds it
 * venue-aware device locations, and opens launch URLs and scanned QR codes onto the map. onCreate
 * picks the start path from the launching intent: a token URL signs in and then builds a default
 * map; any other URL is parsed and access-checked, and the map is then built from its camera,
 * venue, floor, place and route; no URL builds a default map at once. When the fragment calls
 * onMapLoaded, the controller is stored, listeners attach, and the QR button and offline-update
 * banner are added. Fields such as urlLoaded, lastLocation, selectedPlace and pendingRoute carry
 * state from these asynchronous starts to the map callbacks, and most API results are posted to
 * the main thread before views are touched.
 */
package io.pellatro.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import io.indoorlocation.core.IndoorLocationProviderListener;

import io.pellatro.app.offline.OfflineManagementActivity;
import io.pellatro.app.offline.OfflineUpdateView;
import app.config.PellatroConfiguration;
import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.DownloadRegion;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.OfflineRegionDownloader;
import io.pellatro.mapwizesdk.api.ParsedUrlObject;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceListProvider;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.UserProfile;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueQuery;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.UserTrackingMode;
import io.pellatro.mapwizeui.PlaceDetailsFragment;
import io.pellatro.mapwizeui.MapFragment;
import io.pellatro.mapwizeui.details.DetailsContent;
import io.pellatro.mapwizeui.UISettings;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapActivity extends AppCompatActivity
        implements OfflineUpdateView.OfflineUpdateListener, PlaceDetailsFragment.DetailsSettings {

    private DrawerLayout drawerLayout;
    /**
     * Records which venue and universe pairs are downloaded. It is created in onCreate and queried
     * whenever the venue or universe changes.
     */
    private OfflineRegionDownloader offlineRegionDownloader;
    private FrameLayout fragmentContainer;

    private FirebaseAnalytics analytics;

    /**
     * Set only in onMapLoaded, so it is null until the fragment is ready. It is package-private so
     * AccessCheckCallback can refresh venues through it.
     */
    MapController pellatroMap;

    /**
     * The underlying Mapbox map taken from pellatroMap, used for camera moves that fit bounds.
     */
    private MapboxMap mapboxMap;

    /**
     * The most recent device fix, which also acts as a flag. While it is null, the first fix may
     * move the camera; once it is set, later fixes do not.
     */
    private IndoorLocation lastLocation = null;

    /**
     * A route from a launch URL, held until onMapLoaded can show it on the fragment.
     */
    private RouteParams pendingRoute;

    private VenueLocationTracker locationProvider;
    private OfflineUpdateView offlineView;
    private MapFragment mapFragment;
    private MenuDrawerItems menuDrawerItems;
    private TextView creditsTextView;
    /**
     * A scanned place whose venue was not yet entered. The venue-enter listener selects it and
     * then clears it.
     */
    private Place selectedPlace;

    /**
     * True once a non-token launch URL is being opened, so location fixes do not pull the camera
     * away from the view the URL asked for.
     */
    private boolean urlLoaded = false;
    private CrashReporter crashReporter;
    private AnalyticsTracker analyticsLogger;
    /**
     * The binding created by the login menu entry. It is unbound on the next login tap or in
     * onDestroy.
     */
    private CustomTabsServiceConnection customTabsConnection;

    /**
     * Builds a default map in the device language. This runs when there is no launch URL, after a
     * sign-in token attempt, or when a URL fails to parse. The fragment is added to the container,
     * and onMapLoaded runs later once it is ready.
     */
    private void initMap() {
        loadUser();
        MapOptions.Builder mapOptionsBuilder = new MapOptions.Builder();
        String deviceLanguage = Locale.getDefault().getLanguage();
        mapOptionsBuilder.setLanguage(deviceLanguage);

        MapOptions mapOptions = mapOptionsBuilder.build();
        UISettings uiSettings = new UISettings.Builder().build();

        // Logs the options to Crashlytics so crash reports show how the map was set up.
        FirebaseCrashlytics.getInstance().log("Initialize map with options " + mapOptions.toString() + " ui settings " + uiSettings.toString());
        mapFragment = MapFragment.newInstance(mapOptions, uiSettings);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(fragmentContainer.getId(), mapFragment);
        fragmentTransaction.commit();

        // Location starts only with permission. The venue fetch it triggers runs alongside the map
        // load.
        checkLocationPermission();
    }

    /**
     * Must run before initMap, which needs fragmentContainer and menuDrawerItems.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        creditsTextView = findViewById(R.id.credits_text_view);
        creditsTextView.setOnClickListener(view -> {
            showCredits();
        });
        fragmentContainer = findViewById(R.id.pellatro_fragment_container);
        menuDrawerItems = findViewById(R.id.pellatro_menu);
        setupMenu(menuDrawerItems);
    }

    /**
     * Refetches all venues into the tracker and re-evaluates the current venue from the last fix,
     * without restarting the tracker. It is used after a new access key; on error the tracker
     * keeps its previous list.
     */
    private void loadVenues() {
        VenueQuery query = new VenueQuery.Builder().build();
        ApiRegistry.getApi().getVenues(query, new ResultCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> values) {
                // The tracker is only touched on the main thread, so the result is posted there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    locationProvider.setVenues(values);
                    locationProvider.updateVenueFromLocation();
                });
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Creates the tracker before any map path runs, because initMap, the URL handlers and
     * onMapLoaded all read locationProvider.
     */
    private void initLocation() {
        locationProvider = new VenueLocationTracker(this);
        locationProvider.addListener(new IndoorLocationProviderListener() {
            @Override
            public void onProviderStarted() {

            }

            @Override
            public void onLocationChanged(IndoorLocation indoorLocation) {
                // Only the first fix moves the camera, to zoom 17 over 300 ms, and only if no URL
                // chose the view and the map exists. A fix that arrives before onMapLoaded is kept
                // in lastLocation and applied there instead.
                if (!urlLoaded && pellatroMap != null && lastLocation == null) {
                    LatLngFloor latLngFloor = new LatLngFloor(indoorLocation.getLatitude(), indoorLocation.getLongitude(), indoorLocation.getFloor());
                    pellatroMap.animateCamera(latLngFloor, 17.0, 300);
                }
                lastLocation = indoorLocation;
            }

            @Override
            public void onFatalError(Error error) {

            }

            @Override
            public void onProviderStopped() {

            }
        });
    }

    /**
     * Adds the QR scanner button beside the fragment's follow-user button, and the hidden
     * offline-update banner under its top bar. It needs the fragment's views, so it runs from
     * onMapLoaded.
     */
    private void setupQrButton() {

        ConstraintLayout layout = mapFragment.getRootLayout();
        ImageButton imageButton = mapFragment.getFollowUserButton();
        androidx.appcompat.widget.AppCompatImageButton floatingButton = new androidx.appcompat.widget.AppCompatImageButton(this);

        // The view is added before its layout params are read, because the ConstraintLayout
        // supplies them on addView.
        layout.addView(floatingButton);

        floatingButton.setId(View.generateViewId());
        floatingButton.setBackgroundResource(R.drawable.pellatro_circle_view);
        floatingButton.setImageResource(R.drawable.qr_code);
        floatingButton.setElevation(6);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) floatingButton.getLayoutParams();

        // The dp values become pixels for the current density; for example, 52 dp at density 2.0
        // gives 104 px.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,52, getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,52, getResources().getDisplayMetrics());
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, getResources().getDisplayMetrics());
        floatingButton.setLayoutParams(params);

        offlineView = new OfflineUpdateView(this);
        offlineView.setVisibility(View.GONE);
        offlineView.setElevation(6);
        offlineView.setId(View.generateViewId());
        offlineView.setListener(this);

        layout.addView(offlineView);

        FrameLayout topBar = mapFragment.getTopBar();
        ViewGroup.MarginLayoutParams paramsUpdate = (ViewGroup.MarginLayoutParams) offlineView.getLayoutParams();
        paramsUpdate.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        paramsUpdate.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        paramsUpdate.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
        offlineView.setLayoutParams(paramsUpdate);

        // The constraints are cloned from the live layout so existing views keep theirs. The
        // banner spans the top bar's width just below it. The button is aligned top and bottom
        // with the follow-user button and ends at that button's start edge.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(offlineView.getId(), ConstraintSet.TOP, topBar.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(offlineView.getId(), ConstraintSet.START, topBar.getId(), ConstraintSet.START);
        constraintSet.connect(offlineView.getId(), ConstraintSet.END, topBar.getId(), ConstraintSet.END);

        constraintSet.connect(floatingButton.getId(), ConstraintSet.TOP, imageButton.getId(), ConstraintSet.TOP);
        constraintSet.connect(floatingButton.getId(), ConstraintSet.BOTTOM, imageButton.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(floatingButton.getId(), ConstraintSet.END, imageButton.getId(), ConstraintSet.START);
        constraintSet.applyTo(layout);

        floatingButton.setOnClickListener(view -> {
            Intent intent = new Intent(MapActivity.this, ScannerActivity.class);
            // Request code 0 is what onActivityResult matches to read the scanned URL.
            startActivityForResult(intent, 0);
        });

    }

    private void updateOfflineVisibility() {
        // The banner only shows when the current venue and universe are downloaded, and the
        // update check reports an update.
        if (offlineRegionDownloader.hasRegion(pellatroMap.getVenue(), pellatroMap.getUniverse())) {
            DownloadRegion venueRegion = offlineRegionDownloader.findRegion(pellatroMap.getVenue(), pellatroMap.getUniverse());
            offlineRegionDownloader.checkRegionStatus(venueRegion, hasUpdate -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (hasUpdate) {
                        offlineView.setVisibility(View.VISIBLE);
                    } else {
                        offlineView.setVisibility(View.GONE);
                    }
                });
            });
        } else {
            offlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the offline banner in step with the current venue and universe. It also selects a
     * deferred scanned place once its venue is entered.
     */
    private void attachMapListeners() {
        pellatroMap.addOnVenueEnterListener(new MapController.OnVenueEnterListener() {
            @Override
            public void onVenueEnter(Venue venue) {
                // A place stored by applySearchResult is selected when the entered venue's id
                // equals its getName(). It is then cleared, so it is selected only once.
                if (selectedPlace != null && selectedPlace.getName().equals(venue.getId())) {
                    mapFragment.selectPlace(selectedPlace, true);
                    selectedPlace = null;
                }
                updateOfflineVisibility();
            }

            @Override
            public void onVenueWillEnter(Venue venue) {

            }

            @Override
            public void onVenueEnterError(Venue venue, Throwable throwable) {

            }
        });
        // Leaving a venue hides the banner.
        pellatroMap.addOnVenueExitListener(place -> offlineView.setVisibility(View.GONE));

        pellatroMap.addOnUniverseChangeListener(new MapController.OnUniverseChangeListener() {
            @Override
            public void onUniverseChange(Universe universe) {
                updateOfflineVisibility();
            }

            @Override
            public void onUniverseWillChange(Universe universe) {

            }

            @Override
            public void onUniverseChangeError(Universe universe, Throwable throwable) {

            }

            @Override
            public void onUniversesChange(List<Universe> universes) {

            }
        });
        pellatroMap.addOnClickListener(place -> {});
    }

    /**
     * Fetches the signed-in user for the drawer. The view is updated on the main thread, and an
     * error leaves the drawer unchanged.
     */
    private void loadUser() {
        ApiRegistry.getApi().getCurrentUser(new ResultCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    menuDrawerItems.setUser(result);
                });
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Request code 0 ties the system's answer to onRequestPermissionsResult. If permission is
     * already held, location starts right away.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            startLocationWithVenues();
        }
    }

    /**
     * The tracker receives the venue list before start, so it can match fixes to venues from the
     * first one. If the fetch fails, the tracker is never started.
     */
    private void startLocationWithVenues() {
        VenueQuery query = new VenueQuery.Builder().build();
        ApiRegistry.getApi().getVenues(query, new ResultCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    locationProvider.setVenues(result);
                    locationProvider.start();
                });
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Closes the drawer and shows the bundled credits page in a dialog.
     */
    private void showCredits() {
        drawerLayout.closeDrawer(Gravity.START);
        WebView webView = new WebView(this);
        // Returning true after loading the link keeps navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/credits.html");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Credits");
        builder.setView(webView);
        builder.setNegativeButton(getResources().getString(R.string.CLOSE), (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Banner callback for a finished download started in onUpdateRequested.
     */
    @Override
    public void onUpdateSucceeded() {
        offlineView.setVisibility(View.GONE);
        // After an offline update, the banner hides and the map is refreshed with its caches dropped.
        pellatroMap.refreshVenues(true, () -> {});
    }

    /**
     * A failed update hides the banner without refreshing the map.
     */
    @Override
    public void onUpdateFailed() {
        offlineView.setVisibility(View.GONE);
    }

    /**
     * Handles the scanner started from the QR button. Only request code 0 with RESULT_OK is read,
     * and its url extra is parsed; a cancelled scan does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra("url");
                FirebaseCrashlytics.getInstance().log("url from onActivityResult : " + url);
                // The parsed result is applied to the map already on screen. A parse error shows
                // an invalid-code toast on the main thread and prints the stack trace.
                ApiRegistry.getApi().parseUrl(url, new ResultCallback<ParsedUrlObject>() {
                    @Override
                    public void onSuccess(ParsedUrlObject parsedUrlObject) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            showResultAfterAccess(parsedUrlObject);
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_qr_code), Toast.LENGTH_SHORT).show();
                        });
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes an open drawer first, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. Views and the location tracker must exist before any start path runs,
     * because initMap may run synchronously at the end, and analyticsLogger must exist before
     * onMapLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        bindViews();
        initLocation();

        offlineRegionDownloader = new OfflineRegionDownloader(PellatroConfiguration.getInstance());
        analytics = FirebaseAnalytics.getInstance(this);
        analyticsLogger = new AnalyticsTracker(analytics);
        crashReporter = new CrashReporter();

        Intent intent = getIntent();
        String url = null;
        // The "pellatroUrl" extra takes precedence over the intent's data URI.
        if (intent.getStringExtra("pellatroUrl") != null) {
            url = intent.getStringExtra("pellatroUrl");
        } else if (intent.getDataString() != null) {
            url = intent.getDataString();
        }
        if (url != null) {
            // The sign-in token is not written to the crash log
            FirebaseCrashlytics.getInstance().log("url from intent : " + url.replaceFirst("token=.*", "token=***"));
            Pattern pattern = Pattern.compile("^pellatro://\\?token=(.*)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String token = matcher.group(1);
                // Sign-in success and failure both build the default map, so a bad token still
                // opens the app.
                ApiRegistry.getApi().signIn(token, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            initMap();
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            initMap();
                        });
                    }
                });
            } else {

                // Set before parsing so location fixes arriving meanwhile do not move the camera.
                // It stays true even if parsing fails.
                urlLoaded = true;

                ApiRegistry.getApi().parseUrl(url, new ResultCallback<ParsedUrlObject>() {
                    @Override
                    public void onSuccess(ParsedUrlObject parsedUrlObject) {
                        // No main-thread post is needed here, because openResultFromUrl posts its
                        // map build itself after the access check.
                        openResultFromUrl(parsedUrlObject);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            initMap();
                        });
                    }
                });
            }
        } else {
            // With no URL at all, the default map is built at once.
            initMap();
        }
    }

    /**
     * Releases the custom-tab binding from login and stops the tracker; either may be absent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
        }
        if (locationProvider != null) {
            locationProvider.stop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Records the pause for analytics and pauses location updates while the screen is hidden.
     */
    @Override
    public void onPause() {
        analyticsLogger.trackPause();
        super.onPause();
        if (locationProvider != null) {
            locationProvider.pause();
        }
    }

    /**
     * On grant, the venue fetch and tracker start run. A denial or an empty result array leaves
     * location off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationWithVenues();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Location resumes only when permission is held, since otherwise the tracker was never
     * started.
     */
    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.trackResume();

        if (locationProvider != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProvider.resume();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies a parsed QR result to the map that is already loaded, so pellatroMap and mapboxMap
     * must be set. Each field of the result is optional, and only the ones present change the map.
     */
    private void applySearchResult(ParsedUrlObject parsedUrlObject) {
        if (parsedUrlObject.getIndoorLocation() != null) {
            if (locationProvider != null) {
                IndoorLocation location = parsedUrlObject.getIndoorLocation();
                // With accuracy 0, the relayed position carries no uncertainty radius when the
                // tracker passes it to the map.
                location.setAccuracy(0);
                locationProvider.relayLocation(location);
            }
        } else {
            // Without a URL position, following the user is turned off, so the map stops tracking
            // the user while it shows the URL view.
            pellatroMap.setFollowUserMode(UserTrackingMode.NONE);
        }

        if (parsedUrlObject.getLanguage() != null) {
            pellatroMap.setLanguage(parsedUrlObject.getLanguage());
        }

        if (parsedUrlObject.getUniverse() != null) {
            pellatroMap.selectUniverseForVenue(parsedUrlObject.getUniverse(), parsedUrlObject.getVenue());
        }
        Double zoom = parsedUrlObject.getZoom();
        if (parsedUrlObject.getBounds() != null) {
            LatLngBounds bounds = parsedUrlObject.getBounds();
            CameraUpdate update;
            // Equal corners mean a single point, which cannot be fitted. The camera therefore
            // centres on it at the URL zoom, or at 17.0 if the URL has none.
            if (bounds.getSouthWest().equals(bounds.getNorthEast())) {
                update = CameraUpdateFactory.newLatLngZoom(bounds.getSouthWest(), zoom != null ? zoom : 17.0);
                mapboxMap.animateCamera(update);
            } else {
                // Other bounds are fitted with 10 px padding. The fitted zoom is then clamped to
                // between 16.0 and 17.0, and a URL zoom overrides both: a fit at 14.2 becomes
                // 16.0, a fit at 18.5 becomes 17.0, and zoom 19 in the URL gives 19. If the fit
                // yields no position, the plain fit update is used.
                update = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                CameraPosition cameraPosition = update.getCameraPosition(mapboxMap);
                if (cameraPosition != null && cameraPosition.zoom < 16.0) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 16.0);
                }
                if (cameraPosition != null && cameraPosition.zoom > 17.0) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 17.0);
                }
                if (cameraPosition != null && zoom != null) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom);
                }
                mapboxMap.animateCamera(update);
            }
        }

        if (parsedUrlObject.getFloor() != null) {
            pellatroMap.setFloorForVenue(parsedUrlObject.getFloor(), parsedUrlObject.getVenue());
        }

        if (parsedUrlObject.getPlace() != null) {
            // If the current venue's id equals the place's getName(), the place is selected now.
            // Otherwise it waits in selectedPlace for the venue-enter listener.
            if (pellatroMap != null && pellatroMap.getVenue() != null && pellatroMap.getVenue().getId().equals(parsedUrlObject.getPlace().getName())) {
                mapFragment.selectPlace(parsedUrlObject.getPlace(), false);
            } else {
                selectedPlace = parsedUrlObject.getPlace();
            }
            if (parsedUrlObject.getPlace().getAccuracy() != null) {
                pellatroMap.setFloorForVenue(parsedUrlObject.getPlace().getAccuracy(), parsedUrlObject.getVenue());
            }
        }

        if (parsedUrlObject.getDirection() != null) {
            // The route is drawn straight away because the fragment is already ready.
            mapFragment.showDirection(parsedUrlObject.getDirection(), parsedUrlObject.getFrom(), parsedUrlObject.getTo(), parsedUrlObject.getDirection().getMode());
        }
    }

    /**
     * Builds the map from a launch URL by passing its values as start options to a new fragment,
     * rather than moving an existing map. It runs once the access check has finished.
     */
    private void initMapFromResult(ParsedUrlObject parsedUrlObject) {
        loadUser();
        MapOptions.Builder mapOptionsBuilder = new MapOptions.Builder();
        String deviceLanguage = Locale.getDefault().getLanguage();
        mapOptionsBuilder.setLanguage(deviceLanguage);

        UISettings uiSettings = new UISettings.Builder().build();
        if (parsedUrlObject.getLanguage() != null) {
            // Set after the device language, so a URL language wins.
            mapOptionsBuilder.setLanguage(parsedUrlObject.getLanguage());
        }
        if (parsedUrlObject.getIndoorLocation() != null) {
            IndoorLocation location = parsedUrlObject.getIndoorLocation();
            // Setting lastLocation here means the first live fix no longer triggers the camera
            // jump in the location listener. onMapLoaded also skips its jump, because urlLoaded is
            // true.
            lastLocation = location;
            if (locationProvider != null) {
                location.setAccuracy(0);
                locationProvider.relayLocation(location);
            }
        }
        if (parsedUrlObject.getUniverse() != null) {
            mapOptionsBuilder.setUniverseId(parsedUrlObject.getUniverse());
        }

        CameraPosition cameraPosition;
        MapboxMapOptions mapboxMapOptions = new MapboxMapOptions();
        Double zoom = parsedUrlObject.getZoom();
        if (parsedUrlObject.getBounds() != null) {
            LatLngBounds bounds = parsedUrlObject.getBounds();
            // Unlike applySearchResult, no zoom clamping is done here. The camera targets the
            // point for point bounds and the centre otherwise, at the URL zoom or 17.0.
            if (bounds.getSouthWest().equals(bounds.getNorthEast())) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                // With equal south-west and north-east corners, the north-west corner is that same
                // point.
                builder.target(bounds.getNorthWest());
                builder.zoom(zoom != null ? zoom : 17.0);
                cameraPosition = builder.build();
                mapboxMapOptions.camera(cameraPosition);
            } else {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(bounds.getCenter());
                builder.zoom(zoom != null ? zoom : 17.0);
                cameraPosition = builder.build();
                mapboxMapOptions.camera(cameraPosition);
            }
        }

        if (parsedUrlObject.getVenue() != null) {
            mapOptionsBuilder.setCenterOnVenueId(parsedUrlObject.getVenue());
        }

        if (parsedUrlObject.getFloor() != null) {
            mapOptionsBuilder.setFloor(parsedUrlObject.getFloor());
        }

        if (parsedUrlObject.getPlace() != null) {
            mapOptionsBuilder.setCenterOnPlaceId(parsedUrlObject.getPlace());
        }

        if (parsedUrlObject.getDirection() != null) {
            // The fragment cannot draw a route yet, so the route is kept for onMapLoaded.
            pendingRoute = new RouteParams(parsedUrlObject.getDirection(), parsedUrlObject.getFrom(), parsedUrlObject.getTo(), parsedUrlObject.getDirection().getMode());
        }

        FirebaseCrashlytics.getInstance().log("Initialize map with options " + mapOptionsBuilder.build().toString() + " ui settings " + uiSettings.toString());
        // The Mapbox options carry the camera from the bounds; without bounds, no camera is set on
        // them.
        mapFragment = MapFragment.newInstance(mapOptionsBuilder.build(), uiSettings, mapboxMapOptions);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(fragmentContainer.getId(), mapFragment);
        fragmentTransaction.commit();

        checkLocationPermission();
    }

    /**
     * Scanned-code path: access is checked, then the result is applied to the current map whether
     * or not the check succeeded.
     */
    private void showResultAfterAccess(ParsedUrlObject parsedUrlObject) {
        verifyAccess(parsedUrlObject, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySearchResult(parsedUrlObject);
                });
            }

            @Override
            public void onError(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySearchResult(parsedUrlObject);
                });
            }
        });
    }

    @Override
    public void onMenuButtonClick() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Launch-URL path: like showResultAfterAccess, but it builds a new map from the result instead
     * of changing the current one.
     */
    private void openResultFromUrl(ParsedUrlObject parsedUrlObject) {
        urlLoaded = true;

        verifyAccess(parsedUrlObject, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    initMapFromResult(parsedUrlObject);
                });
            }

            @Override
            public void onError(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    initMapFromResult(parsedUrlObject);
                });
            }
        });
    }

    /**
     * Wires each drawer entry. Most entries close the drawer first, so the screen or dialog that
     * follows is not hidden behind it.
     */
    private void setupMenu(MenuDrawerItems menuDrawerItems) {
        menuDrawerItems.listener = new MenuDrawerItems.MenuListener() {
            @Override
            public void showAbout() {
                drawerLayout.closeDrawer(Gravity.START);
                // Opens the about page in whatever app handles the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.indoor-maps.example"));
                startActivity(browserIntent);
            }

            @Override
            public void showContact() {
                drawerLayout.closeDrawer(Gravity.START);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                String to[] = {"support@indoor-maps.example"};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

                emailIntent.setType("message/rfc822");
                try {
                    // The chooser lets the user pick a mail app. If none can be started, the
                    // exception is only printed and nothing visible happens.
                    startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void showAccessKey() {
                drawerLayout.closeDrawer(Gravity.START);

                AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                builder.setTitle(R.string.ACCESS_KEY);
                builder.setMessage(R.string.ACCESS_KEY_EXPLANATION);
                // Set up the input
                final EditText input = new EditText(MapActivity.this);
                // Single-line input, so Enter acts as an editor action instead of adding a new
                // line.
                input.setMaxLines(1);
                input.setSingleLine(true);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    submitAccessKey(input.getText().toString());
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

                AlertDialog dialog = builder.create();

                Window window = dialog.getWindow();

                if (window != null) {

                    // Setting the dialog gravity in top
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    // Top gravity and no dimming keep the dialog above the keyboard with the map
                    // still visible.
                    wlp.gravity = Gravity.TOP;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);

                    // The keyboard's Done action submits the key like the OK button, and also
                    // closes the dialog.
                    input.setOnEditorActionListener((v, actionId, event) -> {
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_DONE:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                submitAccessKey(input.getText().toString());
                                dialog.cancel();
                                return true;
                            default:
                                return false;
                        }
                    });
                    // Resizing for the keyboard keeps the input visible while typing.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // The dialog is shown only when it has a window.
                    dialog.show();
                }
            }

            @Override
            public void login() {
                // A repeated tap first releases the earlier binding, which would be lost otherwise.
                if (customTabsConnection != null) {
                    unbindService(customTabsConnection);
                }
                customTabsConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        String uri = PellatroConfiguration.getInstance().getServerUrl() + "auth/signin?redirect_url=pellatro%3A%2F%2F&toToken";
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        client.warmup(0L);
                        customTabsIntent.launchUrl(MapActivity.this, Uri.parse(uri));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };

                // Binding triggers onCustomTabsServiceConnected, which warms up the browser and
                // opens the sign-in page. The connection is kept so it can be unbound later.
                CustomTabsClient.bindCustomTabsService(MapActivity.this, "com.android.chrome", customTabsConnection);
            }

            @Override
            public void showOfflineMaps() {
                drawerLayout.closeDrawer(Gravity.START);

                Intent intent = new Intent(getBaseContext(), OfflineManagementActivity.class);
                // The current venue and universe are passed as extras to the offline screen.
                intent.putExtra("venue", pellatroMap.getVenue());
                intent.putExtra("universe", pellatroMap.getUniverse());
                startActivity(intent);
            }

            @Override
            public void logout() {
                ApiRegistry.getApi().signOut(new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // After sign-out, the user is cleared from the menu and the map gets the
                        // same refresh as after an offline update.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            menuDrawerItems.setUser(null);
                            drawerLayout.closeDrawer(Gravity.START);
                            pellatroMap.refreshVenues(true, () -> {});
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // If sign-out fails, only a toast is shown, and the user and map stay
                            // as they were.
                            Toast.makeText(getApplicationContext(), getString(R.string.signout_error), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }
        };
    }

    /**
     * Grants the typed key through the fragment and reports the outcome in a dialog. On success,
     * the venues are reloaded into the tracker, since the key may expose venues it did not list
     * before.
     */
    private void submitAccessKey(String key) {
        mapFragment.grantAccess(key, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.ACCESS_KEY);
                    builder.setMessage(R.string.ACCESS_GRANTED);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
                    builder.show();
                    if (locationProvider != null) {
                        loadVenues();
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.ACCESS_KEY);
                    builder.setMessage(R.string.ACCESS_INVALID);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
                    builder.show();
                });
            }
        });
    }

    /**
     * With no access key in the URL, the callback succeeds synchronously on the calling thread. Callers
     * treat success and failure the same, so the result is shown either way.
     */
    private void verifyAccess(ParsedUrlObject parsedUrlObject, ResultCallback<Boolean> callback) {
        if (parsedUrlObject.getAccessKey() == null) {
            callback.onSuccess(true);
            return;
        }

        // AccessCheckCallback refreshes the map's venues, if a map is loaded, before reporting
        // success to the caller.
        ApiRegistry.getApi().checkAccessKey(parsedUrlObject.getAccessKey(), new AccessCheckCallback(this, callback));
    }

    /**
     * Map-ready callback. The fields must be assigned before attachMapListeners, since the
     * listeners read pellatroMap and mapboxMap.
     */
    @Override
    public void onMapLoaded(MapController pellatroMap) {
        this.pellatroMap = pellatroMap;
        mapboxMap = pellatroMap.getMapboxMap();
        analyticsLogger.setMap(pellatroMap);
        crashReporter.setMap(pellatroMap);
        attachMapListeners();
        pellatroMap.setLocationProvider(locationProvider);
        // A fix that arrived before the map existed is applied now at zoom 17, unless a URL chose
        // the view.
        if (lastLocation != null && !urlLoaded) {
            LatLngFloor latLngFloor = new LatLngFloor(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getFloor());
            pellatroMap.animateCamera(latLngFloor, 17.0, 300);
        }

        // Shows a route kept by initMapFromResult, now that the fragment can draw it.
        if (pendingRoute != null) {
            mapFragment.showDirection(pendingRoute.direction, pendingRoute.from, pendingRoute.to, pendingRoute.routeMode);
        }

        // Needs the fragment's views, which exist once the map is loaded.
        setupQrButton();
    }

    /**
     * Starts downloading the update for the current venue and universe.
     */
    @Override
    public void onUpdateRequested() {
        offlineView.downloadUpdate(pellatroMap.getVenue(), pellatroMap.getUniverse());
    }

    /**
     * Dismissing the banner hides it until the next venue or universe check shows it again.
     */
    @Override
    public void onClose() {
        offlineView.setVisibility(View.GONE);
    }

    /**
     * Place-details content is decided by the shared DetailsFilters helper, which also decides the
     * floor and report controls below.
     */
    @Override
    public DetailsContent filterDetails(PlaceListProvider placeListProvider, DetailsContent detailsContent) {
        return io.pellatro.mapwizeui.DetailsFilters.filterDetails(this, placeListProvider, detailsContent);
    }

    @Override
    public void onInformationClick(PlaceListProvider placeListProvider) {

    }

    /**
     * The information entry is always allowed, and its click above does nothing.
     */
    @Override
    public boolean canShowInformation(PlaceListProvider placeListProvider) {
        return true;
    }

    @Override
    public boolean canShowFloorController(List<Floor> floors) {
        return io.pellatro.mapwizeui.DetailsFilters.canShowFloorController(this, floors);
    }

    @Override
    public boolean canReport(PlaceListProvider placeListProvider) {
        return io.pellatro.mapwizeui.DetailsFilters.canReport(this, placeListProvider);
    }

    /**
     * A tap on follow-user without a location is ignored.
     */
    @Override
    public void onFollowUserClickWithoutLocation() {

    }
}
