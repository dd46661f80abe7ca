/*
 * Base for telemetry events. The constructor captures the event name, platform, device model, SDK
 * version, OS release, API level and creation time. toJson puts these, together with the uuid and
 * application name, into one JSON object, and subclasses build their toJsonString from that
 * object.
 */
package app.telemetry;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TelemetryEvent {

    private String eventName;
    private String platformName;
    private String applicationName;
    private String deviceName;
    private String sdkVersionName;
    private String osVersionName;
    private int apiLevel;
    private double timestamp;

    private String uuid;

    public TelemetryEvent(String eventName) {
        this.eventName = eventName;
        this.platformName = "android";
        this.deviceName = Build.MODEL;
        this.sdkVersionName = "3.8.3";
        this.osVersionName = Build.VERSION.RELEASE;
        this.apiLevel = Build.VERSION.SDK_INT;
        // Milliseconds since the epoch, held as a double.
        this.timestamp = System.currentTimeMillis();
    }

    public abstract String toJsonString();

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventName", eventName);
        // uuid and applicationName stay null until Telemetry.track sets them just before the event
        // is saved.
        jsonObject.put("uuid", uuid);
        jsonObject.put("platformName", platformName);
        jsonObject.put("applicationName", applicationName);
        jsonObject.put("deviceName", deviceName);
        jsonObject.put("sdkVersionName", sdkVersionName);
        jsonObject.put("osVersionName", osVersionName);
        jsonObject.put("apiLevel", apiLevel);
        jsonObject.put("timestamp", timestamp);
        return jsonObject;
    }

}
