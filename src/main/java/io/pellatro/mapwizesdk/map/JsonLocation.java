/*
 * Wraps an IndoorLocation so the API layer can take it either as a direction point or as a JSON
 * string. The constructor reads the source location's values once, so later changes to that
 * location are not seen here.
 */
package io.pellatro.mapwizesdk.map;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.mapwizesdk.api.DirectionPointWrapper;
import io.pellatro.mapwizesdk.api.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLocation extends IndoorLocation implements JsonConvertible {
    /**
     * Copies provider, latitude, longitude, floor, time and accuracy from the given location.
     */
    public JsonLocation(IndoorLocation indoorLocation) {
        super(
                indoorLocation.getProvider(), 
                indoorLocation.getLatitude(), 
                indoorLocation.getLongitude(), 
                indoorLocation.getFloor(), 
                indoorLocation.getTime()
        );
        this.setAccuracy(indoorLocation.getAccuracy());
    }

    @Override
    public DirectionPointWrapper toPointWrapper() {
        // Only latitude, longitude and floor go into the point, so provider, time and accuracy are
        // dropped.
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setLatitude(this.getLatitude());
        builder.setLongitude(this.getLongitude());
        builder.setFloor(this.getFloor());
        return builder.build();
    }

    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is printed and swallowed, so the method still returns a string holding
        // the keys put before the failure.
        try {
            jsonObject.put("provider", this.getProvider());
            jsonObject.put("latitude", this.getLatitude());
            jsonObject.put("longitude", this.getLongitude());
            jsonObject.put("floor", this.getFloor());
            jsonObject.put("time", this.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
