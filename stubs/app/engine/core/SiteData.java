// Stand-in for the site database of the positioning SDK's proprietary engine: which beacons and
// geofences belong to which site. It is read from a small JSON file that a test or a run puts in
// the app's files dir as "naosdk_sites.json":
// {"sites": [{"id": "hq", "name": "..."}],
//  "beacons": [{"site": "hq", "address": "C0:FF:EE:00:00:01"}],
//  "geofences": [{"site": "hq", "id": "hq", "latitude": 48.85, "longitude": 2.35, "radius": 150, "timeout": 600000}]}
// ("timeout", ms, is optional). No file gives no site.
package app.engine.core;

import android.content.Context;

import com.telmeno.helpers.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SiteData {

    public static final String FILE = "naosdk_sites.json";

    /** A site's circular geofence. */
    public static final class Area {
        public final String id;
        public final String site;
        public final double latitude;
        public final double longitude;
        public final float radius;
        /** Stay-inside timeout in ms, -1 when none. */
        public final int timeout;

        Area(JSONObject o) throws JSONException {
            id = o.getString("id");
            site = o.optString("site", id);
            latitude = o.getDouble("latitude");
            longitude = o.getDouble("longitude");
            radius = (float) o.getDouble("radius");
            timeout = o.optInt("timeout", -1);
        }
    }

    private final JSONObject json;
    private final Map<String, String> beaconSites = new HashMap<>();
    private final List<Area> geofences = new ArrayList<>();

    private SiteData(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray beacons = json.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            beaconSites.put(beacon.getString("address").toUpperCase(), beacon.getString("site"));
        }
        JSONArray areas = json.optJSONArray("geofences");
        for (int i = 0; areas != null && i < areas.length(); i++) {
            geofences.add(new Area(areas.getJSONObject(i)));
        }
    }

    /** The data in the app's files dir; empty when there is none or it cannot be read. */
    public static SiteData load(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        try {
            if (file.exists()) {
                return new SiteData(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            Log.alwaysError(SiteData.class.getSimpleName(), "Cannot read " + file + ": " + e);
        }
        try {
            return new SiteData(new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The whole file, for parts that need more than beacons and geofences. */
    public JSONObject getJson() {
        return json;
    }

    /** The site the beacon belongs to, null for a beacon of no site. */
    public String siteOfBeacon(String address) {
        return address == null ? null : beaconSites.get(address.toUpperCase());
    }

    public List<String> getBeaconAddresses() {
        return new ArrayList<>(beaconSites.keySet());
    }

    public List<Area> getGeofences() {
        return geofences;
    }
}
