package io.pellatro.mapwizesdk.api;

/**
 * Class that represent an offline region downloaded on the device. <br />
 * An OfflineRegion is defined by a venue, a universe and a zoom range.
 */
public class DownloadRegion {
    /**
     * A region is identified by venue and universe ids. Zooms are compared exactly when a download
     * is retried.
     */
    private Venue venue;
    private Universe universe;
    private int minZoom;
    private int maxZoom;

    /**
     * Only created inside this package, by the downloader and the offline store.
     */
    DownloadRegion(Venue venue, Universe universe, int minZoom, int maxZoom) {
        this.venue = venue;
        this.universe = universe;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /**
     * Get the venue instance of the offline region
     *
     * @return the venue instance
     */
    public Venue getVenue() {
        return venue;
    }

    /**
     * Get the minumum zoom of the offline region
     *
     * @return the min zoom
     */
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public String toString() {
        // Calls getId on venue and universe, so both must be non-null.
        return "OfflineRegion{" +
                "venue=" + venue.getId() +
                ", universe=" + universe.getId() +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                '}';
    }

    /**
     * Get the universe instance of the offline region
     *
     * @return the universe instance
     */
    public Universe getUniverse() {
        return universe;
    }

    /**
     * Get the maximum zoom of the offline region
     *
     * @return the max zoom
     */
    public int getMaxZoom() {
        return maxZoom;
    }
}
