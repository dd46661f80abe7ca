package app.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class MapStartEvent extends app.telemetry.TelemetryEvent {

    public MapStartEvent() {
        super("map_start");
    }

    /**
     * Returns null if serialization fails, and that null is what gets stored.
     */
    @Override
    public String toJsonString() {
        try {
            JSONObject jsonObject = toJson();
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
