// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): one named
// layer property and its value, as a layer keeps and hands it back.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
