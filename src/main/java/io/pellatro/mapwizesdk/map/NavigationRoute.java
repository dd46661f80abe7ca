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
 * Route target identified by routeId; serialization, place lookup and direction points all go
 * through that id.
 */
public class NavigationRoute implements JsonConvertible {

    private String routeId;
    private String title;
    private String subtitle;
    private String label;
    private LatLngFloor floor;
    private Double distance;
    private List<String> tags;
    private PellatroApi routeService;
    NavigationRoute(String routeId, String title, String subtitle, String label, LatLngFloor floor, Double distance, PellatroApi routeService, List<String> tags) {
        this.routeId = routeId;
        this.title = title;
        this.subtitle = subtitle;
        this.label = label;
        this.floor = floor;
        this.distance = distance;
        this.routeService = routeService;
        this.tags = tags;
    }

    public String getLabel() {
        return label;
    }

    public String getRouteId() {
        return routeId;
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

    public LatLngFloor getFloor() {
        return floor;
    }

    public Double getDistance() {
        return distance;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Looks up the place by routeId. Success and error are both posted to the main looper, so the
     * listener always runs on the main thread as a later message.
     */
    public void fetchDetails(final ResultCallback<Place> callback) {
        routeService.getPlace(routeId, new io.pellatro.mapwizesdk.api.ResultCallback<Place>() {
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
     * Only the place id is set, taken from routeId; no other field of the builder is set here.
     */
    @Override
    public DirectionPointWrapper toPointWrapper() {
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setPlaceId(routeId);
        return builder.build();
    }
}
