/*
 * Checks how FeatureSelector picks a venue from the venue polygons, the visible bounds, the camera
 * centre and the zoom. A venue under the centre comes first; otherwise a venue that only overlaps
 * the view is taken, and it is dropped when zoomed out. The callback fires only when the choice
 * changes. Each select runs on the selector's own thread, so the helper blocks on that task before
 * the test asserts. Choices collect in callback order, and a null choice is stored as the text
 * "null".
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/** Which venue the camera is in: FeatureSelector's choice and the order it decides in. */
@RunWith(RobolectricTestRunner.class)
public class FeatureSelectorTest {

    // "a" spans 5.000-5.002, "b" 5.004-5.006; "far" needs zoom 19 to be entered.
    private static final FeatureCollection VENUES = FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":["
            + venue("a", 5.000, "") + "," + venue("b", 5.004, "") + "," + venue("far", 5.008, ",\"entering-zoom\":19") + "]}");

    /**
     * Builds one GeoJSON feature: a square ring 0.002 degrees of longitude wide from west,
     * spanning latitude 45.0 to 45.002, closed by repeating its first corner. Coordinates are
     * written longitude first. For example, west 5.004 gives the ring 5.004 to 5.006. extra goes
     * unquoted inside properties, so a non-empty value must open with a comma.
     */
    private static String venue(String id, double west, String extra) {
        double east = west + 0.002;
        return "{\"type\":\"Feature\",\"properties\":{\"_id\":\"" + id + "\"" + extra + "},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[["
                + west + ",45.0],[" + east + ",45.0],[" + east + ",45.002],[" + west + ",45.002],[" + west + ",45.0]]]}}";
    }

    /**
     * JUnit makes a new instance for each test, so only the calls within one test share the
     * selector's current choice.
     */
    private final FeatureSelector selector = new FeatureSelector();
    /**
     * The callback runs on the selector's thread while the test thread reads, hence a concurrent
     * list.
     */
    private final List<String> chosen = new CopyOnWriteArrayList<>();

    /** Selects and waits for the selector's thread to finish that choice. */
    private void select(double lng, double west, double east, double zoom) throws Exception {
        // The bounds run from latitude 44.999 to 45.003, which covers every venue's latitude band,
        // and the centre latitude 45.001 lies inside them all. So only the longitudes decide which
        // venues are under the centre or in view.
        selector.select(VENUES, new LatLngBounds.Builder().include(new LatLng(44.999, west)).include(new LatLng(45.003, east)).build(),
                new LatLngFloor(45.001, lng, null), zoom, id -> chosen.add(String.valueOf(id)));
        // Reads the private pendingTask field and waits up to 10 s. If the task failed, get
        // throws, and so does a timeout, so either one fails the test.
        ReflectionHelpers.<Future<?>>getField(selector, "pendingTask").get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theVenueUnderTheCentreWinsOverOneThatOnlyOverlapsTheView() throws Exception {
        // Centre 5.005 is inside b (5.004 to 5.006), while the view 4.999 to 5.007 overlaps both a
        // and b.
        select(5.005, 4.999, 5.007, 17);
        assertEquals("b", chosen.get(0));
        // kept without a callback while the centre stays inside it
        select(5.0055, 4.999, 5.007, 17);
        assertEquals(1, chosen.size());
    }

    @Test
    public void aVenueOnlyInViewIsChosenAndDroppedWhenTheZoomGoesOut() throws Exception {
        // Centre 5.003 falls in the gap between a (ends 5.002) and b (starts 5.004), and the view
        // 5.0015 to 5.0035 overlaps only a.
        select(5.003, 5.0015, 5.0035, 17);
        assertEquals("a", chosen.get(0));
        select(5.003, 5.0015, 5.0035, 14);
        // String.valueOf turns the null id into "null". The same view at zoom 14 no longer keeps
        // a, even though it still overlaps it.
        assertEquals("null", chosen.get(1));
        // entering-zoom 19: not at 18
        select(5.009, 5.0085, 5.0095, 18);
        // The count staying at 2 shows the choice is still null: choosing far would have added a
        // third entry.
        assertEquals(2, chosen.size());
    }
}
