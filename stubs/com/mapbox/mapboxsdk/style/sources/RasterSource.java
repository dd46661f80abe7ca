// Stand-in for com.mapbox.mapboxsdk.style.sources.RasterSource of the Mapbox Maps SDK for Android
// (a renderer that is not rebuilt here): a tile source known by its id; no tile is fetched.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
    }
}
