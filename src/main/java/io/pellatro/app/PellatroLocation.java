package io.pellatro.app;

import f.a.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

public class PellatroLocation extends a_2 implements io.pellatro.mapwizesdk.api.s0 {

    /**
     * Copies provider, latitude, longitude, a_6(), time and accuracy. No other field is carried
     * over.
     */
    public PellatroLocation(a_2 indoorLocation) {
        super(indoorLocation.getProvider(), indoorLocation.getLatitude(), indoorLocation.getLongitude(), indoorLocation.a_6(), indoorLocation.getTime());
        setAccuracy(indoorLocation.getAccuracy());
    }

    @Override
    public io.pellatro.mapwizesdk.api.t0 a() {
        io.pellatro.mapwizesdk.api.t0.a_2 builder = new io.pellatro.mapwizesdk.api.t0.a_2();
        builder.b(Double.valueOf(getLatitude()));
        builder.c(Double.valueOf(getLongitude()));
        builder.a(a_6());
        return builder.a();
    }

    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();

        // JSONObject.put rejects NaN or infinite doubles. The trace is printed and the keys put so
        // far are still returned.
        try {
            jsonObject.put("provider", getProvider());
            jsonObject.put("latitude", getLatitude());
            jsonObject.put("longitude", getLongitude());
            jsonObject.put("floor", a_6());
            jsonObject.put("time", getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
