package io.pellatro.app;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.JsonConvertible;

/**
 * Mutable package-visible holder for one route request: source, both ends and the route mode.
 */
class RouteParams {
    Direction source;
    JsonConvertible from;
    JsonConvertible to;
    DirectionMode routeMode;

    RouteParams(Direction source, JsonConvertible from, JsonConvertible to, DirectionMode routeMode) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.routeMode = routeMode;
    }
}
