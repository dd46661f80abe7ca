/*
 * Event for the start of a venue view, made of the base fields plus the venue id. It is serialized
 * to a JSON string, or null when building the JSON throws.
 */
package app.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueViewStartEvent extends TelemetryEvent {

    private String venueId;

    public VenueViewStartEvent(String venueId) {
        super("venue_view_start");
        this.venueId = venueId;
    }

    @Override
    public String toJsonString() {
        try {
            JSONObject jsonObject = toJson();
            jsonObject.put("venueId", venueId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
