// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): a symbol
// layer reading one source; keeps what Layer keeps and hands back its text colour.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Expression filter) {
        filter(filter);
    }

    public PropertyValue<String> getTextColor() {
        return getProperty("text-color");
    }
}
