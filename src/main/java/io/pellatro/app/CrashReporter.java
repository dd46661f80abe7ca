/*
 * Records map and UI activity as Crashlytics breadcrumbs and keeps custom keys for the current
 * venue, universe, floor and language, so a crash report shows where the user was. The constructor
 * writes build details as keys and registers for UI events; setMap subscribes to the map
 * callbacks. Every call goes through FirebaseCrashlytics.getInstance(), so the class keeps no
 * state besides map.
 */
package io.pellatro.app;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceList;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizeui.UIEvents;

import java.util.List;

public class CrashReporter implements MapController.OnVenueEnterListener, MapController.OnVenueExitListener, MapController.OnFloorChangeListener, MapController.OnUniverseChangeListener, MapController.OnLanguageChangeListener, UIEvents.Listener {

    private MapController map;

    public CrashReporter() {
        setCrashKeys();
        UIEvents.Registry.register(this);
    }

    /**
     * Fixed build details written as keys, so later crash reports from this process carry them.
     */
    private void setCrashKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_version_name", "3.8.3");
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_version_code", "500053");
        FirebaseCrashlytics.getInstance().setCustomKey("sdk_build_type", "release");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_version_name", "2.7.2");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_version_code", "500052");
        FirebaseCrashlytics.getInstance().setCustomKey("ui_build_type", "release");
    }

    /**
     * Stores the controller and subscribes to its venue, universe, floor and language callbacks;
     * nothing else in the class reads map.
     */
    public void setMap(MapController map) {
        this.map = map;
        this.map.addOnVenueEnterListener(this);
        this.map.addOnVenueExitListener(this);
        this.map.addOnUniverseChangeListener(this);
        this.map.addOnFloorChangeListener(this);
        this.map.addOnLanguageChangeListener(this);
    }


    // Venue events

    @Override
    public void onVenueWillEnter(Venue venue) {
        if (venue != null) {
            FirebaseCrashlytics.getInstance().log("Venue will enter : " + venue.getId());
        }
    }

    @Override
    public void onVenueExit(Venue venue) {
        FirebaseCrashlytics.getInstance().log("Venue exited : " + venue.getId());
        // Clears venueId to an empty string, so a crash after leaving the venue is not tied to it.
        FirebaseCrashlytics.getInstance().setCustomKey("venueId", "");
    }

    @Override
    public void onVenueEnter(Venue venue) {
        if (venue != null) {
            FirebaseCrashlytics.getInstance().log("Venue entered : " + venue.getId());
            // venueId is written only on a successful enter. A null venue is logged but leaves the
            // previous key in place.
            FirebaseCrashlytics.getInstance().setCustomKey("venueId", venue.getId());
        } else {
            FirebaseCrashlytics.getInstance().log("Venue entered : with null venue");
        }
    }

    @Override
    public void onVenueEnterError(Venue venue, Throwable throwable) {
        // Logs only when both venue and error are present; otherwise the failure leaves no
        // breadcrumb.
        if (venue != null && throwable != null) {
            FirebaseCrashlytics.getInstance().log("onVenueEnterError : " + venue.getId() + " error:" + throwable.getMessage());

        }
    }

    @Override
    public void onUniversesChange(List<Universe> list) {
        if (list != null) {
            // Logs just the number of universes, not their ids.
            FirebaseCrashlytics.getInstance().log("onUniversesChange : " + list.size());
        } else {
            FirebaseCrashlytics.getInstance().log("onUniversesChange : with null universes list");
        }
    }

    @Override
    public void onUniverseWillChange(Universe universe) {
        FirebaseCrashlytics.getInstance().log("Universe will change : " + universe.getId());
    }

    @Override
    public void onUniverseChange(Universe universe) {
        if (universe != null) {
            FirebaseCrashlytics.getInstance().log("Universe changed : " + universe.getId());
            FirebaseCrashlytics.getInstance().setCustomKey("universeId", universe.getId());
        } else {
            FirebaseCrashlytics.getInstance().log("Universe changed : " + null);
            // With no universe, the key is reset to an empty string rather than keeping the old
            // id.
            FirebaseCrashlytics.getInstance().setCustomKey("universeId", "");
        }
    }

    @Override
    public void onUniverseChangeError(Universe universe, Throwable throwable) {
        if (universe != null && throwable != null) {
            FirebaseCrashlytics.getInstance().log("onUniverseChangeError : " + universe.getId() + " error:" + throwable.getMessage());
        }
    }


    @Override
    public void onFloorChange(Floor floor) {
        if (floor != null) {
            FirebaseCrashlytics.getInstance().log("Floor changed : " + floor.getNumber());
            // The floor number is stored as a numeric key.
            FirebaseCrashlytics.getInstance().setCustomKey("floor", floor.getNumber());
        } else {
            FirebaseCrashlytics.getInstance().log("Floor changed : " + null);
            // With no floor, the key is set to Double.MAX_VALUE instead of being left as is, so it
            // no longer shows the previous floor.
            FirebaseCrashlytics.getInstance().setCustomKey("floor", Double.MAX_VALUE);
        }
    }


    @Override
    public void onFloorWillChange(Floor floor) {
        if (floor != null) {
            // Only a breadcrumb; the floor key changes in onFloorChange.
            FirebaseCrashlytics.getInstance().log("Floor will change : " + floor.getNumber());
        } else {
            FirebaseCrashlytics.getInstance().log("Floor will change : " + null);
        }
    }

    /**
     * Floor change failures are not recorded.
     */
    @Override
    public void onFloorChangeError(Floor floor, Throwable throwable) {

    }

    @Override
    public void onLanguageChange(String language) {
            FirebaseCrashlytics.getInstance().log("Language changed : " + language);
            // The language goes both into the log and into the language key, replacing its
            // previous value.
            FirebaseCrashlytics.getInstance().setCustomKey("language", language);
    }

    @Override
    public void onPlaceSelected(Place place, Universe universeFrom, Universe universeTo, UIEvents.Channel channel, String searchQuery) {
        // Expects a non-null place. The universes are concatenated as objects, so their toString
        // text is logged, not their ids.
        FirebaseCrashlytics.getInstance().log("Select place " + place.getId() + " in venue " + place.getName() + " from universe " + universeFrom + " to universe " + universeTo);
    }

    @Override
    public void onPlaceListSelected(PlaceList placeList, Universe universeFrom, Universe universeTo, UIEvents.Channel channel, String searchQuery) {
        // Same format as onPlaceSelected, with the placelist's own venue id.
        FirebaseCrashlytics.getInstance().log("Select placelist " + placeList.getId() + " in venue " + placeList.getVenueId() + " from universe " + universeFrom + " to universe " + universeTo);
    }

    @Override
    public void onDirectionStarted(Venue venue, Universe universe, io.pellatro.mapwizesdk.api.JsonConvertible from, io.pellatro.mapwizesdk.api.JsonConvertible to, String modeId, boolean isNavigation) {
        // from and to are written as their full JSON text, so the breadcrumb shows both route ends
        // in detail.
        FirebaseCrashlytics.getInstance().log("Start direction in venue : " + venue.getId() + " universe " + universe.getId() + " from " + from.toJSONString() + " to " + to.toJSONString() + " mode " + modeId + " navigation " + isNavigation);
    }
}
