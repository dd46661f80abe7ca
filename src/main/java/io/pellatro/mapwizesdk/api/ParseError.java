/*
 * A Throwable for parse failures; toString always returns the same fixed text.
 */
package io.pellatro.mapwizesdk.api;

public class ParseError extends Throwable {
    String message;

    @Override
    public String toString() {
        return "Error while parsing, please contact Pellatro";
    }
}
