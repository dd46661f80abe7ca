/*
 * Tests region enter and exit logic over a preference-backed store. The first enter returns true,
 * and expireRegions drops entries older than a window between 29 and 31 minutes. When the last
 * region goes, an exit triggers exactly once, until a new enter.
 */
package com.telmeno.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegionTriggerControllerTest {

    /**
     * Milliseconds per minute, matching System.currentTimeMillis.
     */
    private static final long MINUTE = 60000;

    @Test
    public void regionsExpireAfterTheirWindowAndTheLastOneTriggersOneExitUntilTheNextEnter() {
        PrefRegionStore store = new PrefRegionStore(RuntimeEnvironment.getApplication());
        RegionTriggerController controller = new RegionTriggerController(store);
        long now = System.currentTimeMillis();

        // a, entered 31 minutes ago, is the first region, so enter returns true; b at 29 minutes
        // returns false because a region is already held.
        assertTrue(controller.onRegionEnter("a", now - 31 * MINUTE));
        assertFalse(controller.onRegionEnter("b", now - 29 * MINUTE));
        // Only a is old enough to expire, so the store lists only b under state 1 and no exit is
        // due.
        assertTrue(controller.expireRegions());
        assertEquals(Collections.singleton("b"), store.getRegionsByState(1));
        assertFalse(controller.shouldTriggerExit());

        // Re-entering b with a stamp 31 minutes old moves it past the window.
        assertFalse(controller.onRegionEnter("b", now - 31 * MINUTE));
        assertTrue(controller.expireRegions());
        // With the last region gone, shouldTriggerExit is true once, the store reports outside,
        // and a second call is false.
        assertTrue(controller.shouldTriggerExit());
        assertFalse(store.isInside());
        assertFalse(controller.shouldTriggerExit());

        // A new enter after the exit returns true again and marks the store inside.
        assertTrue(controller.onRegionEnter("a", now));
        assertTrue(store.isInside());
    }
}
