/*
 * One parse function per response type, so every body is decoded through the same call.
 */
package io.pellatro.mapwizesdk.api;

import org.json.JSONException;

/**
 * Turns a response body into T. Malformed JSON surfaces as JSONException, which the adapter
 * reports as ParseError.
 */
interface ResponseParser<T> {
    T parse(String data) throws JSONException;
}
