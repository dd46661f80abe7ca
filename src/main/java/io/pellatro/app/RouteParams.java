package io.pellatro.app;

import io.pellatro.mapwizesdk.api.q0;

/**
 * Mutable package-visible holder for one route request: source, both ends and the route mode.
 */
class RouteParams {
    q0 source;
    io.pellatro.mapwizesdk.api.s0 from;
    io.pellatro.mapwizesdk.api.s0 to;
    io.pellatro.mapwizesdk.api.r0 routeMode;

    RouteParams(q0 source, io.pellatro.mapwizesdk.api.s0 from, io.pellatro.mapwizesdk.api.s0 to, io.pellatro.mapwizesdk.api.r0 routeMode) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.routeMode = routeMode;
    }
}
