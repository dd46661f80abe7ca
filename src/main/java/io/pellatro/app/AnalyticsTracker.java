package io.pellatro.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.pellatro.mapwizesdk.api.a3;
import io.pellatro.mapwizesdk.api.c3;
import io.pellatro.mapwizesdk.api.p2;
import io.pellatro.mapwizesdk.api.r2;
import io.pellatro.mapwizesdk.api.s0;
import io.pellatro.mapwizesdk.api.w0;
import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizeui.s2.a_2;
import io.pellatro.mapwizeui.s2.b_2;
import io.pellatro.mapwizeui.s2.c_2;

import java.util.List;

/**
 * Turns map and UI events into Firebase events. Each event family has its own 3 s debouncer, so
 * only the last event of a burst is logged.
 */
public class AnalyticsTracker implements o1.l, o1.m, o1.c_2, o1.k, o1.f_2, c_2 {

    private FirebaseAnalytics analytics;
    private o1 map;

    private Debouncer viewDebouncer;
    private Debouncer selectDebouncer;
    private Debouncer directionDebouncer;

    /**
     * Create on a thread with a Looper, since each Debouncer builds a Handler for the current
     * thread. app_open is logged immediately, not debounced.
     */
    AnalyticsTracker(FirebaseAnalytics firebaseAnalytics) {
        analytics = firebaseAnalytics;
        viewDebouncer = new Debouncer(3000);
        selectDebouncer = new Debouncer(3000);
        directionDebouncer = new Debouncer(3000);
        Debouncer userPlacePositionDebouncer = new Debouncer(1000);
        b_2.a(this);
        logAppStart();
    }

    private void logAppStart() {
        Bundle bundle = new Bundle();
        bundle.putString("method", "app start");
        bundle.putString("sdk_version_name", "3.8.3");
        bundle.putString("sdk_version_code", "500053");
        bundle.putString("sdk_build_type", "release");
        bundle.putString("ui_version_name", "2.7.2");
        bundle.putString("ui_version_code", "500052");
        bundle.putString("ui_build_type", "release");
        analytics.logEvent("app_open", bundle);
    }

    /**
     * Must be called before events arrive. The posted runnables read the map field when they run,
     * and a null map logs nothing.
     */
    public void setMap(o1 map) {
        this.map = map;
        map.a((o1.l)this);
        map.a((o1.m)this);
        map.a((o1.k)this);
        map.a((o1.c_2)this);
        map.a((o1.f_2)this);
    }


    // Venue events

    @Override
    public void a(c3 venue) {

    }

    @Override
    public void b(c3 venue) {
        // The map state is read when the runnable fires, 3 s after the last view event, not when
        // the venue event occurred.
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void c(c3 venue) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void a(c3 venue, Throwable throwable) { }

    /**
     * Pause and resume share viewDebouncer with the other view events. A later view event within 3
     * s replaces the PAUSE or RESUME entry.
     */
    public void trackPause() {
        viewDebouncer.post(() -> {
            MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.PAUSE);
        });
    }

    public void trackResume() {
        viewDebouncer.post(() -> {
            MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.RESUME);
        });
    }

    @Override
    public void a(a3 universe) { }

    @Override
    public void b(a3 universe) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void a(a3 universe, Throwable throwable) { }

    @Override
    public void a(List<a3> list) { }
    @Override
    public void d(String language) {
        // This event is logged immediately and bypasses the view debouncer.
        MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE);
    }

    @Override
    public void a(w0 floor) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }
    @Override
    public void c(w0 floor) { }

    @Override
    public void a(w0 floor, Throwable throwable) { }

    @Override
    public void a(p2 place, a3 universeSource, a3 universeDest, a_2 channel, String searchQuery) {
        selectDebouncer.post(() -> {
            // Missing values become "", which is non-null, so venue_id and place_id are still
            // written as empty strings.
            MapAnalytics.logPlaceSelect(analytics,
                    place != null ? place.j() : "",
                    place != null ? place.f() : "",
                    null,
                    universeSource != null ? universeSource.a() : "",
                    universeDest != null ? universeDest.a() : "",
                    channel, searchQuery);
        });

    }

    @Override
    public void a(r2 placeList, a3 universeSource, a3 universeDest, a_2 channel, String searchQuery) {
        selectDebouncer.post(() -> {
            // The venue id comes from placeList.e(). placeId is null, so only the placelist branch
            // of logPlaceSelect fills the bundle.
            MapAnalytics.logPlaceSelect(analytics,
                    placeList != null ? placeList.e() : "",
                    null,
                    placeList != null ? placeList.c() : "",
                    universeSource != null ? universeSource.a() : "",
                    universeDest != null ? universeDest.a() : "",
                    channel, searchQuery);
        });
    }

    @Override
    public void a(c3 venue, a3 universe, s0 from, s0 to, String modeId, boolean isNavigation) {
        directionDebouncer.post(() -> {
            MapAnalytics.logDirection(analytics,
                    venue,
                    universe,
                    from,
                    to,
                    modeId,
                    isNavigation);
        });
    }
}
