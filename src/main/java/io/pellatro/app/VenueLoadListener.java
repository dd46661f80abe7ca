package io.pellatro.app;

import io.pellatro.mapwizesdk.api.l0;
import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizesdk.map.p1;

/**
 * Completion callback that hands the stored value over to MapActivity.
 */
public final class VenueLoadListener implements o1.j_2 {

    /**
     * The l0 value captured at creation and passed on when loading completes.
     */
    private final l0 venue;

    public VenueLoadListener(l0 venue) {
        this.venue = venue;
    }

    @Override
    public void a(Throwable throwable) {
        p1.a(this, throwable);
    }

    @Override
    public final void a() {
        // Errors go to p1.a; completion forwards the stored venue to
        // MapActivity.AccessCheckCallback.access$7000.
        MapActivity.AccessCheckCallback.access$7000(venue);
    }
}
