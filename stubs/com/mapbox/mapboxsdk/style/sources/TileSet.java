// Stand-in for com.mapbox.mapboxsdk.style.sources.TileSet of the Mapbox Maps SDK for Android (a
// renderer that is not rebuilt here): a TileJSON description of a raster source. No tile is
// fetched, so what it is given is not kept.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    public TileSet(String tilejson, String... tiles) {
    }

    public void setBounds(Float... bounds) {
    }

    public void setMinZoom(float minZoom) {
    }

    public void setMaxZoom(float maxZoom) {
    }
}
