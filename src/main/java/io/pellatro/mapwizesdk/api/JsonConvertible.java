/*
 * Lets a value serialize to JSON and stand as a direction point.
 */
package io.pellatro.mapwizesdk.api;

public interface JsonConvertible {
    String toJSONString();
    DirectionPointWrapper toPointWrapper();
}
