/*
 * Map start telemetry event that carries only the base fields, serialized as a JSON string, or
 * null if building the JSON throws.
 */
package app.telemetry;

import org.json.JSONException;

public class MapStartEvent extends TelemetryEvent {

    public MapStartEvent() {
        super("map_start");
    }

    @Override
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
