/*
 * A checked throwable that carries a message and a cause.
 */
package io.pellatro.mapwizesdk.api;

public class PellatroException extends Throwable {
    public PellatroException(String result, Throwable throwable) {
        super(result, throwable);
    }
}
