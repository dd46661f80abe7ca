package io.pellatro.app;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.JsonConvertible;

/**
 * Mutable package-visible holder for one route request: its direction, both ends and the route mode.
 */
class RouteParams {
    Direction direction;
    JsonConvertible from;
    JsonConvertible to;
    DirectionMode routeMode;

    RouteParams(Direction direction, JsonConvertible from, JsonConvertible to, DirectionMode routeMode) {
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.routeMode = routeMode;
    }
}
