package io.pellatro.mapwizesdk.api;

/**
 * The constructor stores neither argument.
 */
public class Credentials {
    Credentials(String cookieName, String cookieValue) {
    }
}
