// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): a raster
// layer reading one tile source; keeps what Layer keeps.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
