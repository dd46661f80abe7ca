/*
 * Pairs a stored event's row id with its raw JSON text, so a batch can be parsed for sending and
 * exactly those rows deleted afterwards.
 */
package app.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecord {

    private int rowId;
    private String eventJson;

    EventRecord(int rowId, String eventJson) {
        this.rowId = rowId;
        this.eventJson = eventJson;
    }

    int getRowId() {
        return rowId;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject(eventJson);
    }

}
