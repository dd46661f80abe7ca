package io.pellatro.app;

import io.pellatro.mapwizesdk.map.o1;

/**
 * Both callbacks do nothing.
 */
class EmptyMapListener implements o1.j_2 {
    @Override
    public void a() {

    }

    @Override
    public void a(Throwable throwable) {

    }
}
