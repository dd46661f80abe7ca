/*
 * Parses a two-leg route into a RouteTracker, passes IndoorLocations through
 * NavigationSnapper.snapLocation, and checks the snapped point and the distance the tracker counts
 * as travelled. A location is moved onto the nearest point of a leg on its own floor, keeping its
 * floor and time. A location on a floor the route does not use comes back as the same object, and
 * nothing is counted.
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.PellatroJsonParser;

/** NavigationSnapper's snapping and the progress RouteTracker keeps from it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationSnapperTest {

    private RouteTracker tracker;

    @Before
    public void setUp() throws Exception {
        // Floor 0 runs east along latitude 45 from 5.000 to 5.002, then floor 1 runs north.
        Direction direction = PellatroJsonParser.parseDirection("{\"from\":{},\"to\":{},\"distance\":400,\"traveltime\":300,\"route\":["
                + "{\"floor\":0,\"toFloor\":1,\"distance\":157,\"timeToEnd\":200,\"path\":[[45.0,5.0],[45.0,5.001],[45.0,5.002]]},"
                + "{\"floor\":1,\"distance\":243,\"timeToEnd\":100,\"isEnd\":true,\"path\":[[45.0,5.002],[45.002,5.002]]}]}");
        // Only the direction is given; the tests need nothing from the other three arguments.
        tracker = new RouteTracker(direction, null, null, null);
    }

    @Test
    public void snapsOntoTheNearestSegmentOfTheUsersFloorAndCountsWhatIsBehind() {
        // (45.0001, 5.0015) on floor 0 drops straight south onto the east-running leg at (45.0,
        // 5.0015). Travelled: 0.0015 × π/180 × 6 381 000 m × cos 45° ≈ 118.1 m.
        IndoorLocation snapped = NavigationSnapper.snapLocation(tracker, new IndoorLocation("gps", 45.0001, 5.0015, 0.0, 7L));
        assertEquals(45.0, snapped.getLatitude(), 1e-9);
        assertEquals(5.0015, snapped.getLongitude(), 1e-9);
        assertEquals(Double.valueOf(0.0), snapped.getFloor());
        assertEquals(7L, snapped.getTime());
        // 0.0015 degrees of longitude at latitude 45, on the code's 6 381 km radius
        assertEquals(118.1, tracker.totalDistance(), 0.1);

        // The floor-1 leg runs north along longitude 5.002, so 5.0021 is pulled back to 5.002 and
        // the latitude 45.001 is kept.
        snapped = NavigationSnapper.snapLocation(tracker, new IndoorLocation("gps", 45.001, 5.0021, 1.0, 8L));
        assertEquals(45.001, snapped.getLatitude(), 1e-9);
        assertEquals(5.002, snapped.getLongitude(), 1e-9);
        // the whole first segment plus 0.001 degrees of latitude on the second
        assertEquals(157.5 + 111.4, tracker.totalDistance(), 0.2);
    }

    @Test
    public void aLocationOnAFloorTheRouteDoesNotUseIsLeftAsItIs() {
        IndoorLocation location = new IndoorLocation("gps", 45.0001, 5.0015, 2.0, 7L);
        assertSame(location, NavigationSnapper.snapLocation(tracker, location));
        // Nothing is added to the tracker for a floor outside the route.
        assertEquals(0.0, tracker.totalDistance(), 0);
    }
}
