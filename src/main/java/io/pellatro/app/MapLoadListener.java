package io.pellatro.app;

import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizesdk.map.p1;

/**
 * Completion callback that forwards to MapActivity.
 */
public final class MapLoadListener implements o1.j_2 {

    @Override
    public void a(Throwable throwable) {
        // Errors go to p1.a; completion calls MapActivity.access$19900.
        p1.a(this, throwable);
    }

    @Override
    public final void a() {
        MapActivity.access$19900();
    }

    /**
     * Holds no state, so one shared instance serves every caller. The private constructor keeps it
     * the only one.
     */
    public static final MapLoadListener instance = new MapLoadListener();

    private MapLoadListener() {
        super();
    }
}
