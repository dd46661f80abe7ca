/*
 * An organisation as listed in UserProfile. It holds no state.
 */
package io.pellatro.mapwizesdk.api;

/**
 * The constructor stores neither argument.
 */
public class Organization {
    Organization(String id, String name) {
    }
}
