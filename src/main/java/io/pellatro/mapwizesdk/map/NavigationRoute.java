package io.pellatro.mapwizesdk.map;

import android.os.Handler;
import android.os.Looper;

import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.DirectionPointWrapper;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.JsonSerializer;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;

import java.util.List;

import org.json.JSONException;

/**
 * Place preview identified by its id; serialization, place lookup and direction points all go
 * through that id.
 */
public class NavigationRoute implements JsonConvertible {

    private String id;
    private String title;
    private String subtitle;
    private String iconUrl;
    private LatLngFloor defaultCenter;
    private Double defaultZoom;
    private List<String> externalIds;
    private PellatroApi api;
    NavigationRoute(String id, String title, String subtitle, String iconUrl, LatLngFloor defaultCenter, Double defaultZoom, PellatroApi api, List<String> externalIds) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.api = api;
        this.externalIds = externalIds;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null when serialization throws JSONException, after printing the stack trace.
     */
    @Override
    public String toJSONString() {
        try {
            return JsonSerializer.placePreviewToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    /**
     * Looks up the place by id. Success and error are both posted to the main looper, so the
     * listener always runs on the main thread as a later message.
     */
    public void fetchDetails(final ResultCallback<Place> callback) {
        api.getPlace(id, new io.pellatro.mapwizesdk.api.ResultCallback<Place>() {
            @Override
            public void onSuccess(final Place place) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.onSuccess(place));
            }
            @Override
            public void onError(final Throwable error) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.onError(error));
            }
        });
    }


    /**
     * Only the place id is set; no other field of the builder is set here.
     */
    @Override
    public DirectionPointWrapper toPointWrapper() {
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setPlaceId(id);
        return builder.build();
    }
}
