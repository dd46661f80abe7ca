// Stand-in for com.mapbox.mapboxsdk.style.sources.TileSet of the Mapbox Maps SDK for Android (a
// renderer that is not rebuilt here): a TileJSON description a raster source keeps.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;
    private Float[] bounds;
    private float minZoom;
    private float maxZoom;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public void setBounds(Float... bounds) {
        this.bounds = bounds;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String[] getTiles() {
        return tiles;
    }
}
