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

import f.a.a.a_2;
import f.a.a.c_2;

import io.pellatro.app.offline.OfflineManagementActivity;
import io.pellatro.app.offline.OfflineUpdateView;
import io.pellatro.mapwizesdk.api.a3;
import io.pellatro.mapwizesdk.api.b3;
import io.pellatro.mapwizesdk.api.c3;
import io.pellatro.mapwizesdk.api.h1;
import io.pellatro.mapwizesdk.api.h2;
import io.pellatro.mapwizesdk.api.j2;
import io.pellatro.mapwizesdk.api.l0;
import io.pellatro.mapwizesdk.api.m2;
import io.pellatro.mapwizesdk.api.n1;
import io.pellatro.mapwizesdk.api.o0;
import io.pellatro.mapwizesdk.api.p2;
import io.pellatro.mapwizesdk.api.s1;
import io.pellatro.mapwizesdk.api.w0;
import io.pellatro.mapwizesdk.map.d1;
import io.pellatro.mapwizesdk.map.f1;
import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizeui.d2;
import io.pellatro.mapwizeui.details.r;
import io.pellatro.mapwizeui.e2;
import io.pellatro.mapwizeui.f2;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapActivity extends AppCompatActivity
        implements OfflineUpdateView.OfflineUpdateListener, f2.d_2 {

    private DrawerLayout drawerLayout;
    private h2 apiClient;
    private FrameLayout fragmentContainer;

    private FirebaseAnalytics analytics;

    o1 pellatroMap;

    private MapboxMap mapboxMap;

    /**
     * Stays null until the first location fix. Only that first fix recenters the camera, at zoom
     * 17.0. initMapFromResult also fills it from the URL, which stops any recentering.
     */
    private a_2 lastLocation = null;

    /**
     * Set only by initMapFromResult. It is replayed once the map is ready.
     */
    private RouteParams pendingPlace;

    private LocationTracker2 locationProvider;
    private OfflineUpdateView offlineView;
    private d2 mapFragment;
    private MenuDrawerItems menuDrawerItems;
    private TextView creditsTextView;
    /**
     * Holds a place whose venue was not displayed yet. It is null when nothing is waiting.
     */
    private p2 selectedPlace;

    /**
     * Set once a non-sign-in URL opened the activity, even if that URL later fails. While true,
     * location fixes never move the camera, so the URL's view is kept.
     */
    private boolean urlLoaded = false;
    private CrashReporter mapTracker;
    private AnalyticsTracker analyticsLogger;
    private CustomTabsServiceConnection customTabsConnection;

    private void initMap() {
        loadUser();
        f1.b_2 mapOptionsBuilder = new f1.b_2();
        String deviceLanguage = Locale.getDefault().getLanguage();
        mapOptionsBuilder.a(deviceLanguage);

        f1 mapOptions = mapOptionsBuilder.a();
        e2 pellatroOptions = new e2.b_2().a();

        FirebaseCrashlytics.getInstance().log("Initialize map with options " + mapOptions.toString() + " ui settings " + pellatroOptions.toString());
        mapFragment = d2.a(mapOptions, pellatroOptions);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.a(fragmentContainer.getId(), mapFragment);
        fragmentTransaction.a_6();

        checkLocationPermission();
    }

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
     * Refreshes the tracker's venues after an access key is accepted, then updates the venue from
     * the current location.
     */
    private void loadVenues() {
        o0 query = new o0.b_2().a();
        n1.a().a(query, new l0<List<c3>>() {
            @Override
            public void onSuccess(List<c3> values) {
                locationProvider.setVenues(values);
                locationProvider.updateVenueFromLocation();
            }

            @Override
            public void a(Throwable throwable) {

            }
        });
    }

    private void initLocation() {
        locationProvider = new LocationTracker2(this);
        locationProvider.addListener(new c_2() {
            @Override
            public void a() {

            }

            @Override
            public void a(a_2 indoorLocation) {
                // Recenters only on the first fix, only once the map exists, and only when no URL
                // was opened. Later fixes just update lastLocation.
                if (!urlLoaded && pellatroMap != null && lastLocation == null) {
                    h1 latLngFloor = new h1(indoorLocation.getLatitude(), indoorLocation.getLongitude(), indoorLocation.a_6());
                    pellatroMap.a(latLngFloor, 17.0, 300);
                }
                lastLocation = indoorLocation;
            }

            @Override
            public void a(Error error) {

            }

            @Override
            public void b() {

            }
        });
    }

    private void setupQrButton() {

        ConstraintLayout layout = mapFragment.a();
        ImageButton imageButton = mapFragment.a_6();
        androidx.appcompat.widget.m floatingButton = new androidx.appcompat.widget.m(this);

        // The button is added before its layout params are read. Adding the view gives it params
        // that can be cast to MarginLayoutParams.
        layout.addView(floatingButton);

        floatingButton.setId(View.generateViewId());
        floatingButton.setBackgroundResource(R.drawable.pellatro_circle_view);
        floatingButton.setImageResource(R.drawable.qr_code);
        floatingButton.setElevation(6);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) floatingButton.getLayoutParams();

        // 52dp square with an 8dp right margin. At density 2.0, 52dp is 104px.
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

        FrameLayout mapFragmentContainer = mapFragment.a_7();
        ViewGroup.MarginLayoutParams paramsUpdate = (ViewGroup.MarginLayoutParams) offlineView.getLayoutParams();
        paramsUpdate.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        paramsUpdate.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        paramsUpdate.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
        offlineView.setLayoutParams(paramsUpdate);

        // The ConstraintSet is cloned after both views were added and given generated ids.
        // Otherwise connect has nothing to attach.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // The offline banner sits below the map container and spans its width.
        constraintSet.connect(offlineView.getId(), ConstraintSet.TOP, mapFragmentContainer.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(offlineView.getId(), ConstraintSet.START, mapFragmentContainer.getId(), ConstraintSet.START);
        constraintSet.connect(offlineView.getId(), ConstraintSet.END, mapFragmentContainer.getId(), ConstraintSet.END);

        // The QR button is vertically aligned with imageButton and placed at its start side.
        constraintSet.connect(floatingButton.getId(), ConstraintSet.TOP, imageButton.getId(), ConstraintSet.TOP);
        constraintSet.connect(floatingButton.getId(), ConstraintSet.BOTTOM, imageButton.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(floatingButton.getId(), ConstraintSet.END, imageButton.getId(), ConstraintSet.START);
        constraintSet.applyTo(layout);

        floatingButton.setOnClickListener(view -> {
            Intent intent = new Intent(MapActivity.this, ScannerActivity.class);
            // Request code 0 is checked in onActivityResult.
            startActivityForResult(intent, 0);
        });

    }

    private void updateOfflineVisibility() {
        // The banner only shows when apiClient.a_6 accepts the current venue and universe, and the
        // update check reports an update.
        if (apiClient.a_6(pellatroMap.a_7(), pellatroMap.a_6())) {
            j2 venueRegion = apiClient.a(pellatroMap.a_7(), pellatroMap.a_6());
            apiClient.a(venueRegion, hasUpdate -> {
                // The check's result is posted to the main looper before the banner's visibility
                // changes.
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

    private void attachMapListeners() {
        pellatroMap.a(new o1.l() {
            @Override
            public void c(c3 venue) {
                // A parked place is shown once, when its venue is entered, and is then cleared.
                if (selectedPlace != null && selectedPlace.j().equals(venue.e())) {
                    mapFragment.a(selectedPlace, true);
                    selectedPlace = null;
                }
                updateOfflineVisibility();
            }

            @Override
            public void a(c3 venue) {

            }

            @Override
            public void a(c3 venue, Throwable throwable) {

            }
        });
        // This listener only hides the offline banner.
        pellatroMap.a((o1.m) place -> offlineView.setVisibility(View.GONE));

        pellatroMap.a(new o1.k() {
            @Override
            public void b(a3 universe) {
                updateOfflineVisibility();
            }

            @Override
            public void a(a3 universe) {

            }

            @Override
            public void a(a3 universe, Throwable throwable) {

            }

            @Override
            public void a(List<a3> universes) {

            }
        });
        pellatroMap.a((o1.e_2) place -> {});
    }

    private void loadUser() {
        n1.a().c(new l0<b3>() {
            @Override
            public void onSuccess(b3 result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    menuDrawerItems.setUser(result);
                });
            }

            @Override
            public void a(Throwable throwable) {

            }
        });
    }

    /**
     * Request code 0 must match onRequestPermissionsResult. Location starts only after permission
     * is granted.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            startLocationWithVenues();
        }
    }

    /**
     * Venues are handed to the tracker before start(), on the main thread.
     */
    private void startLocationWithVenues() {
        o0 query = new o0.b_2().a();
        n1.a().a(query, new l0<List<c3>>() {
            @Override
            public void onSuccess(List<c3> result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    locationProvider.setVenues(result);
                    locationProvider.start();
                });
            }

            @Override
            public void a(Throwable throwable) {

            }
        });
    }

    private void showCredits() {
        // The drawer is closed before the dialog opens. The credits come from the app's bundled
        // assets.
        drawerLayout.closeDrawer(Gravity.START);
        WebView webView = new WebView(this);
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

    @Override
    public void onUpdateFinished() {
        offlineView.setVisibility(View.GONE);
        // After an offline update, the banner hides and the map gets a(true, ...).
        pellatroMap.a(true, () -> {});
    }

    @Override
    public void onUpdateCancelled() {
        offlineView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 0 is the scanner started from the QR button. data is read only when the result is
        // RESULT_OK.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra("url");
                FirebaseCrashlytics.getInstance().log("url from onActivityResult : " + url);
                n1.a().e(url, new l0<m2>() {
                    @Override
                    public void onSuccess(m2 parsedUrlObject) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            showResultAfterAccess(parsedUrlObject);
                        });
                    }

                    @Override
                    public void a(Throwable throwable) {
                        // The toast is posted to the main looper.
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

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the activity.
        if (drawerLayout.a_15(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // initLocation must run before any initMap path, because checkLocationPermission starts
        // locationProvider.
        bindViews();
        initLocation();

        apiClient = new h2(f.b.a.f.a_2.a());
        analytics = FirebaseAnalytics.getInstance(this);
        analyticsLogger = new AnalyticsTracker(analytics);
        mapTracker = new CrashReporter();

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
            Pattern pattern = Pattern.compile("^mapwize://\\?token=(.*)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String token = matcher.group(1);
                // The map is initialised whether sign-in succeeds or fails. Only the user shown in
                // the menu differs.
                n1.a().b(token, new l0<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            initMap();
                        });
                    }

                    @Override
                    public void a(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            initMap();
                        });
                    }
                });
            } else {

                // Set before the asynchronous call, so a fix arriving meanwhile is not used to
                // recenter. It stays true when the call fails and initMap runs.
                urlLoaded = true;

                n1.a().e(url, new l0<m2>() {
                    @Override
                    public void onSuccess(m2 parsedUrlObject) {
                        openResultFromUrl(parsedUrlObject);
                    }

                    @Override
                    public void a(Throwable throwable) {
                        initMap();
                    }
                });
            }
        } else {
            initMap();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
        }
        if (locationProvider != null) {
            locationProvider.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // Analytics pause before super.onPause(). The tracker pauses after.
        analyticsLogger.pause();
        super.onPause();
        if (locationProvider != null) {
            locationProvider.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // An empty grantResults array, from a cancelled request, is treated as a denial.
            // Location is then not started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationWithVenues();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.resume();

        // Location resumes only while the permission is still granted.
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

    private void applySearchResult(m2 parsedUrlObject) {
        if (parsedUrlObject.a_7() != null) {
            if (locationProvider != null) {
                a_2 location = parsedUrlObject.a_7();
                // Accuracy is forced to 0 before relaying the URL's location to the tracker.
                location.setAccuracy(0);
                locationProvider.relayLocation(location);
            }
        } else {
            pellatroMap.a(d1.NONE);
        }

        if (parsedUrlObject.b_4() != null) {
            pellatroMap.a(parsedUrlObject.b_4());
        }

        if (parsedUrlObject.a_13() != null) {
            pellatroMap.a(parsedUrlObject.a_13(), parsedUrlObject.a());
        }
        Double zoom = parsedUrlObject.b_6();
        if (parsedUrlObject.a_9() != null) {
            LatLngBounds bounds = parsedUrlObject.a_9();
            CameraUpdate update;
            // Equal corners mean the bounds are a single point. The camera goes there at the URL's
            // zoom, or 17.0 if none was given.
            if (bounds.d_4().equals(bounds.b_4())) {
                update = CameraUpdateFactory.newLatLngZoom(bounds.d_4(), zoom != null ? zoom : 17.0);
                mapboxMap.a(update);
            } else {
                // Fits the bounds with 10 padding, then clamps the fitted zoom to the range 16.0
                // to 17.0. For example, 14.2 becomes 16.0 and 18.5 becomes 17.0. An explicit URL
                // zoom overrides the clamp and keeps the fitted centre.
                update = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                CameraPosition cameraPosition = update.getCameraPosition(mapboxMap);
                // When getCameraPosition returns null, none of these adjustments apply and the
                // unclamped bounds update is used.
                if (cameraPosition != null && cameraPosition.zoom < 16.0) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 16.0);
                }
                if (cameraPosition != null && cameraPosition.zoom > 17.0) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 17.0);
                }
                if (cameraPosition != null && zoom != null) {
                    update = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, zoom);
                }
                mapboxMap.a(update);
            }
        }

        if (parsedUrlObject.a_8() != null) {
            pellatroMap.a(parsedUrlObject.a_8(), parsedUrlObject.a());
        }

        // If the place belongs to the venue already shown, it opens now. Otherwise it is parked in
        // selectedPlace until that venue is entered.
        if (parsedUrlObject.a_10() != null) {
            if (pellatroMap != null && pellatroMap.a_7() != null && pellatroMap.a_7().e().equals(parsedUrlObject.a_10().j())) {
                mapFragment.a(parsedUrlObject.a_10(), false);
            } else {
                selectedPlace = parsedUrlObject.a_10();
            }
            if (parsedUrlObject.a_10().b_6() != null) {
                pellatroMap.a(parsedUrlObject.a_10().b_6(), parsedUrlObject.a());
            }
        }

        if (parsedUrlObject.a_12() != null) {
            mapFragment.a(parsedUrlObject.a_12(), parsedUrlObject.a_11(), parsedUrlObject.b(), parsedUrlObject.a_12().a_7());
        }
    }

    /**
     * Builds the initial options from the URL before the map fragment exists. The same fields are
     * applied to a live map in applySearchResult.
     */
    private void initMapFromResult(m2 parsedUrlObject) {
        loadUser();
        f1.b_2 mapOptionsBuilder = new f1.b_2();
        String deviceLanguage = Locale.getDefault().getLanguage();
        mapOptionsBuilder.a(deviceLanguage);

        e2 pellatroOptions = new e2.b_2().a();
        if (parsedUrlObject.b_4() != null) {
            mapOptionsBuilder.a(parsedUrlObject.b_4());
        }
        if (parsedUrlObject.a_7() != null) {
            a_2 location = parsedUrlObject.a_7();
            // Setting lastLocation here keeps the first real fix from recentering away from the
            // URL's view.
            lastLocation = location;
            if (locationProvider != null) {
                location.setAccuracy(0);
                locationProvider.relayLocation(location);
            }
        }
        if (parsedUrlObject.a_13() != null) {
            mapOptionsBuilder.a(parsedUrlObject.a_13());
        }

        CameraPosition cameraPosition;
        MapboxMapOptions mapOptions = new MapboxMapOptions();
        Double zoom = parsedUrlObject.b_6();
        if (parsedUrlObject.a_9() != null) {
            LatLngBounds bounds = parsedUrlObject.a_9();
            // Unlike applySearchResult, no zoom clamping is done here. The camera targets c_4()
            // for point bounds and a_6() otherwise, at the URL zoom or 17.0.
            if (bounds.d_4().equals(bounds.b_4())) {
                CameraPosition.b_2 builder = new CameraPosition.b_2();
                builder.target(bounds.c_4());
                builder.c(zoom != null ? zoom : 17.0);
                cameraPosition = builder.build();
                mapOptions.camera(cameraPosition);
            } else {
                CameraPosition.b_2 builder = new CameraPosition.b_2();
                builder.target(bounds.a_6());
                builder.c(zoom != null ? zoom : 17.0);
                cameraPosition = builder.build();
                mapOptions.camera(cameraPosition);
            }
        }

        if (parsedUrlObject.a() != null) {
            mapOptionsBuilder.a(parsedUrlObject.a());
        }

        if (parsedUrlObject.a_8() != null) {
            mapOptionsBuilder.a(parsedUrlObject.a_8());
        }

        if (parsedUrlObject.a_10() != null) {
            mapOptionsBuilder.a(parsedUrlObject.a_10());
        }

        // A route cannot be shown before the map is ready, so it is stored and replayed in the
        // map-ready callback.
        if (parsedUrlObject.a_12() != null) {
            pendingPlace = new RouteParams(parsedUrlObject.a_12(), parsedUrlObject.a_11(), parsedUrlObject.b(), parsedUrlObject.a_12().a_7());
        }

        FirebaseCrashlytics.getInstance().log("Initialize map with options " + mapOptionsBuilder.a().toString() + " ui settings " + pellatroOptions.toString());
        mapFragment = d2.a(mapOptionsBuilder.a(), pellatroOptions, mapOptions);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.a(fragmentContainer.getId(), mapFragment);
        fragmentTransaction.a_6();

        checkLocationPermission();
    }

    private void showResultAfterAccess(m2 parsedUrlObject) {
        // Both outcomes apply the URL to the existing map.
        verifyAccess(parsedUrlObject, new l0<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySearchResult(parsedUrlObject);
                });
            }

            @Override
            public void a(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySearchResult(parsedUrlObject);
                });
            }
        });
    }

    @Override
    public void c() {
        drawerLayout.openDrawer(Gravity.START);
    }

    private void openResultFromUrl(m2 parsedUrlObject) {
        urlLoaded = true;

        // Both outcomes initialise the map from the URL. Posting is needed because views may only
        // be touched on the main thread.
        verifyAccess(parsedUrlObject, new l0<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    initMapFromResult(parsedUrlObject);
                });
            }

            @Override
            public void a(Throwable throwable) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    initMapFromResult(parsedUrlObject);
                });
            }
        });
    }

    private void setupMenu(MenuDrawerItems menuDrawerItems) {
        menuDrawerItems.listener = new MenuDrawerItems.MenuListener() {
            @Override
            public void onWebsiteClick() {
                drawerLayout.closeDrawer(Gravity.START);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.indoor-maps.example"));
                startActivity(browserIntent);
            }

            @Override
            public void onContactClick() {
                drawerLayout.closeDrawer(Gravity.START);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                String to[] = {"support@indoor-maps.example"};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

                emailIntent.setType("message/rfc822");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onAccessKeyClick() {
                drawerLayout.closeDrawer(Gravity.START);

                AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                builder.setTitle(R.string.ACCESS_KEY);
                builder.setMessage(R.string.ACCESS_KEY_EXPLANATION);
                // Set up the input
                final EditText input = new EditText(MapActivity.this);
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

                // The dialog is shown only when it has a window. It sits at the top with no
                // dimming, and resizes for the keyboard.
                Window window = dialog.getWindow();

                if (window != null) {

                    // Setting the dialog gravity in top
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);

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
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialog.show();
                }
            }

            @Override
            public void onSignInClick() {
                customTabsConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        String uri = f.b.a.f.a_2.a().b() + "auth/signin?redirect_url=pellatro%3A%2F%2F&toToken";
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        client.warmup(0L);
                        customTabsIntent.launchUrl(MapActivity.this, Uri.parse(uri));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };

                CustomTabsClient.bindCustomTabsService(MapActivity.this, "com.android.chrome", customTabsConnection);
            }

            @Override
            public void onOfflineClick() {
                drawerLayout.closeDrawer(Gravity.START);

                Intent intent = new Intent(getBaseContext(), OfflineManagementActivity.class);
                // Passes the current venue and universe as extras to the offline screen.
                intent.putExtra("venue", pellatroMap.a_7());
                intent.putExtra("universe", pellatroMap.a_6());
                startActivity(intent);
            }

            @Override
            public void onSignOutClick() {
                n1.a().a(new l0<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // After sign-out, the user is cleared from the menu and the map gets the
                        // same a(true, ...) call as after an offline update.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            menuDrawerItems.setUser(null);
                            drawerLayout.closeDrawer(Gravity.START);
                            pellatroMap.a(true, () -> {});
                        });
                    }

                    @Override
                    public void a(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(getApplicationContext(), getString(R.string.signout_error), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }
        };
    }

    private void submitAccessKey(String key) {
        mapFragment.a(key, new l0<Boolean>() {
            @Override
            public void onSuccess(Boolean hasAccess) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setTitle(R.string.ACCESS_KEY);
                    builder.setMessage(R.string.ACCESS_GRANTED);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
                    builder.show();
                    // Venues are reloaded only when a tracker exists.
                    if (locationProvider != null) {
                        loadVenues();
                    }
                });
            }

            @Override
            public void a(Throwable throwable) {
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
     * With no a_6() in the URL, the callback succeeds synchronously on the calling thread. Callers
     * treat success and failure the same, so the result is shown either way.
     */
    private void verifyAccess(m2 parsedUrlObject, l0<Boolean> callback) {
        if (parsedUrlObject.a_6() == null) {
            callback.onSuccess(true);
            return;
        }

        n1.a().d(parsedUrlObject.a_6(), new AccessCheckCallback(this, callback));
    }

    /**
     * Map-ready callback. The fields must be assigned before attachMapListeners, since the
     * listeners read pellatroMap and mapboxMap.
     */
    @Override
    public void a(o1 pellatroMap) {
        this.pellatroMap = pellatroMap;
        mapboxMap = pellatroMap.a_14();
        analyticsLogger.setMap(pellatroMap);
        mapTracker.setMap(pellatroMap);
        attachMapListeners();
        pellatroMap.a(locationProvider);
        // Covers a first fix that arrived before the map was ready. The same rules apply as in the
        // location listener.
        if (lastLocation != null && !urlLoaded) {
            h1 latLngFloor = new h1(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.a_6());
            pellatroMap.a(latLngFloor, 17.0, 300);
        }

        if (pendingPlace != null) {
            mapFragment.a(pendingPlace.source, pendingPlace.from, pendingPlace.to, pendingPlace.routeMode);
        }

        // The QR button needs the fragment's layout, which exists only once the map is ready.
        setupQrButton();
    }

    @Override
    public void onUpdateClick() {
        // Checks for updates against the venue and universe currently displayed.
        offlineView.checkForUpdate(pellatroMap.a_7(), pellatroMap.a_6());
    }

    @Override
    public void onCloseClick() {
        offlineView.setVisibility(View.GONE);
    }

    @Override
    public r a(s1 placeListProvider, r detailsContent) {
        return io.pellatro.mapwizeui.j2.a(this, placeListProvider, detailsContent);
    }

    @Override
    public void a_8(s1 placeListProvider) {

    }

    @Override
    public boolean a(s1 placeListProvider) {
        return true;
    }

    @Override
    public boolean a(List<w0> floors) {
        return io.pellatro.mapwizeui.j2.a(this, floors);
    }

    @Override
    public boolean b(s1 placeListProvider) {
        return io.pellatro.mapwizeui.j2.a(this, placeListProvider);
    }

    @Override
    public void d() {

    }
}
