package io.pellatro.app;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.pellatro.mapwizesdk.api.a3;
import io.pellatro.mapwizesdk.api.c3;
import io.pellatro.mapwizesdk.api.p2;
import io.pellatro.mapwizesdk.api.r2;
import io.pellatro.mapwizesdk.api.w0;
import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizeui.s2.a_2;
import io.pellatro.mapwizeui.s2.c_2;

import java.util.List;

/**
 * Leaves Crashlytics breadcrumbs and keeps custom keys for the current venue, universe, floor and
 * language, so a crash report shows the map state at the time.
 */
public class CrashReporter implements o1.l, o1.m, o1.c_2, o1.k, o1.f_2, c_2 {

    private o1 map;

    public CrashReporter() {
        setCrashKeys();
    }

    /**
     * Constant build keys, set once per instance.
     */
    private void setCrashKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_version_name", "3.8.3");
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_version_code", "500053");
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_build_type", "release");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_version_name", "2.7.2");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_version_code", "500052");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_build_type", "release");
    }

    public void setMap(o1 map) {
        this.map = map;
        this.map.a((o1.l)this);
        this.map.a((o1.m)this);
        this.map.a((o1.k)this);
        this.map.a((o1.c_2)this);
        this.map.a((o1.f_2)this);
    }


    // Venue events

    @Override
    public void a(c3 venue) {
        if (venue != null) {
            FirebaseCrashlytics.getInstance().log("Venue will enter : " + venue.e());
        }
    }

    /**
     * Expects a non-null venue. Leaving a venue clears venueId to "".
     */
    @Override
    public void b(c3 venue) {
        FirebaseCrashlytics.getInstance().log("Venue exited : " + venue.e());
        FirebaseCrashlytics.getInstance().setCustomKey("venueId", "");
    }

    @Override
    public void c(c3 venue) {
        // A null venue writes a breadcrumb only and keeps the previous venueId.
        if (venue != null) {
            FirebaseCrashlytics.getInstance().log("Venue entered : " + venue.e());
            FirebaseCrashlytics.getInstance().setCustomKey("venueId", venue.e());
        } else {
            FirebaseCrashlytics.getInstance().log("Venue entered : with null venue");
        }
    }

    @Override
    public void a(c3 venue, Throwable throwable) {
        if (venue != null && throwable != null) {
            FirebaseCrashlytics.getInstance().log("onVenueEnterError : " + venue.e() + " error:" + throwable.getMessage());

        }
    }

    @Override
    public void a(List<a3> list) {
        if (list != null) {
            FirebaseCrashlytics.getInstance().log("onUniversesChange : " + list.size());
        } else {
            FirebaseCrashlytics.getInstance().log("onUniversesChange : with null universes list");
        }
    }

    /**
     * Expects a non-null universe.
     */
    @Override
    public void a(a3 universe) {
        FirebaseCrashlytics.getInstance().log("Universe will change : " + universe.a());
    }

    @Override
    public void b(a3 universe) {
        if (universe != null) {
            FirebaseCrashlytics.getInstance().log("Universe changed : " + universe.a());
            FirebaseCrashlytics.getInstance().setCustomKey("universeId", universe.a());
        } else {
            FirebaseCrashlytics.getInstance().log("Universe changed : " + null);
            // No universe is stored as "", matching the cleared venueId.
            FirebaseCrashlytics.getInstance().setCustomKey("universeId", "");
        }
    }

    @Override
    public void a(a3 universe, Throwable throwable) {
        if (universe != null && throwable != null) {
            FirebaseCrashlytics.getInstance().log("onUniverseChangeError : " + universe.a() + " error:" + throwable.getMessage());
        }
    }


    @Override
    public void a(w0 floor) {
        if (floor != null) {
            FirebaseCrashlytics.getInstance().log("Floor changed : " + floor.a());
            FirebaseCrashlytics.getInstance().setCustomKey("floor", floor.a());
        } else {
            FirebaseCrashlytics.getInstance().log("Floor changed : " + null);
            // The floor key stays numeric, so Double.MAX_VALUE marks "no floor" instead of a
            // string.
            FirebaseCrashlytics.getInstance().setCustomKey("floor", Double.MAX_VALUE);
        }
    }


    @Override
    public void c(w0 floor) {
        if (floor != null) {
            FirebaseCrashlytics.getInstance().log("Floor will change : " + floor.a());
        } else {
            FirebaseCrashlytics.getInstance().log("Floor will change : " + null);
        }
    }

    @Override
    public void a(w0 floor, Throwable throwable) {

    }

    @Override
    public void d(String language) {
            FirebaseCrashlytics.getInstance().log("Language changed : " + language);
            FirebaseCrashlytics.getInstance().setCustomKey("language", language);
    }

    @Override
    public void a(p2 place, a3 universeFrom, a3 universeTo, a_2 channel, String searchQuery) {
        // Expects a non-null place. The universes are concatenated as objects, so their toString
        // text is logged, not their a() ids.
        FirebaseCrashlytics.getInstance().log("Select place " + place.f() + " in venue " + place.j() + " from universe " + universeFrom + " to universe " + universeTo);
    }

    @Override
    public void a(r2 placeList, a3 universeFrom, a3 universeTo, a_2 channel, String searchQuery) {
        FirebaseCrashlytics.getInstance().log("Select placelist " + placeList.c() + " in venue " + placeList.e() + " from universe " + universeFrom + " to universe " + universeTo);
    }

    @Override
    public void a(c3 venue, a3 universe, io.pellatro.mapwizesdk.api.s0 from, io.pellatro.mapwizesdk.api.s0 to, String modeId, boolean isNavigation) {
        // Expects venue, universe, from and to to be non-null, since each is dereferenced.
        FirebaseCrashlytics.getInstance().log("Start direction in venue : " + venue.e() + " universe " + universe.a() + " from " + from.toJSONString() + " to " + to.toJSONString() + " mode " + modeId + " navigation " + isNavigation);
    }
}
