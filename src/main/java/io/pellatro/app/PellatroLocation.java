/*
 * Wraps an IndoorLocation so it can be handed to SDK code that expects a JsonConvertible. The
 * constructor copies the fix, toPointWrapper reduces it to a direction point of latitude,
 * longitude and floor, and toJSONString serializes it.
 */
package io.pellatro.app;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.mapwizesdk.api.DirectionPointWrapper;
import io.pellatro.mapwizesdk.api.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

public class PellatroLocation extends IndoorLocation implements JsonConvertible {

    /**
     * Copies provider, latitude, longitude, floor, time and accuracy. No other field is carried
     * over.
     */
    public PellatroLocation(IndoorLocation indoorLocation) {
        super(indoorLocation.getProvider(), indoorLocation.getLatitude(), indoorLocation.getLongitude(), indoorLocation.getFloor(), indoorLocation.getTime());
        // Accuracy is set after the super call because the five-argument constructor used there
        // takes no accuracy.
        setAccuracy(indoorLocation.getAccuracy());
    }

    @Override
    public DirectionPointWrapper toPointWrapper() {
        DirectionPointWrapper.DirectionPointWrapperBuilder builder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
        builder.setLatitude(Double.valueOf(getLatitude()));
        builder.setLongitude(Double.valueOf(getLongitude()));
        builder.setFloor(getFloor());
        return builder.build();
    }

    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();

        // The JSON holds five keys: provider, latitude, longitude, floor and time; accuracy is not
        // written. org.json rejects a NaN or infinite double, so a non-finite coordinate throws
        // here. The stack trace is printed and the object is returned with only the keys put
        // before the failure.
        try {
            jsonObject.put("provider", getProvider());
            jsonObject.put("latitude", getLatitude());
            jsonObject.put("longitude", getLongitude());
            jsonObject.put("floor", getFloor());
            jsonObject.put("time", getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
