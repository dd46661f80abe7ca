package io.pellatro.mapwizesdk.map;

/**
 * Thrown when a navigation cannot start: there is no user location, or it has no floor.
 */
public class NavigationException extends Exception {
}
