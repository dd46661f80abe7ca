// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): a line
// layer reading one source; keeps what Layer keeps and hands back its line properties.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Expression filter) {
        filter(filter);
    }

    public PropertyValue<Float> getLineBlur() {
        return getProperty("line-blur");
    }

    public PropertyValue<String> getLineCap() {
        return getProperty("line-cap");
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color");
    }

    public PropertyValue<Float[]> getLineDasharray() {
        return getProperty("line-dasharray");
    }

    public PropertyValue<String> getLineJoin() {
        return getProperty("line-join");
    }

    public PropertyValue<Float> getLineMiterLimit() {
        return getProperty("line-miter-limit");
    }

    public PropertyValue<Float> getLineOffset() {
        return getProperty("line-offset");
    }

    public PropertyValue<Float> getLineOpacity() {
        return getProperty("line-opacity");
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width");
    }
}
