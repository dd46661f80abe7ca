/*
 * Holds one connector's text. Only the second constructor argument is kept, and getType returns
 * it.
 */
package io.pellatro.mapwizesdk.api;

class Connector {
    private String text;

    Connector(boolean isAccessible, String text, String direction) {
        this.text = text;
    }

    String getType() {
        return text;
    }
}
