// Stand-in for the positioning SDK's proprietary core (the native engine's client registry,
// coverage detection, site geofences, database sync and log upload). It keeps the registered
// clients, their power modes and the engine service serving each, and shares each sensor among
// the engines that use it. With no positioning server, the site data (sites, beacons, geofences)
// is the JSON file naocore.json under the root URL (NAOServicesConfig.setRootURL; an http one is
// read through the proxy of NAOServicesConfig.setProxy when one is set), read on first use and
// again on each synchronization; coverage enter and exit follow the beacon regions (the
// sites of the beacons heard, left when not heard within their window) that its coverage
// clients' BLE scans, the background scans and the beacon-lost alarm keep; the other cloud-side
// parts only log.
package app.engine.core;

import android.content.Context;
import android.util.Base64;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.MemsSample;
import com.telmeno.models.PrefRegionStore;
import com.telmeno.models.RegionTriggerController;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.CoverageHelper;
import com.telmeno.naosdk.managers.CoverageMonitor;
import com.telmeno.naosdk.managers.NaoContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class NaoCore {

    private static final String TAG = "NaoCore";
    public static final String DATA_FILE = "naocore.json";

    /** Every registered client with its API key. */
    private final Map<INAOServiceClient, String> clients = new ConcurrentHashMap<>();
    private final Map<INAOServiceClient, TPOWERMODE> powerModes = new ConcurrentHashMap<>();
    private final Map<INAOServiceClient, INAOService> engines = new ConcurrentHashMap<>();
    private final Set<TSENSORTYPE> bypassed = EnumSet.noneOf(TSENSORTYPE.class);
    private final Map<TSENSORTYPE, Set<ISensorObserver>> sensorUsers = new EnumMap<>(TSENSORTYPE.class);
    private final Set<INAOCoverageClient> coverageClients = new CopyOnWriteArraySet<>();
    private final ISensorObserver coverageScans = (type, batch) -> onCoverageScan(batch);
    private final Map<TSENSORTYPE, ISensorProxy> runningSensors = new EnumMap<>(TSENSORTYPE.class);
    private final Context context;
    private final ISensorProxyFactory sensors;
    private volatile SiteData data;
    private volatile boolean started;
    private volatile String rootURL;
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;
    private volatile boolean triggeredEnterSite;
    private final MeasureLogger measureLogger = new MeasureLogger();
    private final LocationResponseHandler geofencingOSManager = new LocationResponseHandler("geofencing");
    private final LocationResponseHandler pdbsManager = new LocationResponseHandler("pdbs");

    public NaoCore(Context context, String rootURL, ISensorProxyFactory sensors) {
        this.context = context;
        this.rootURL = rootURL;
        this.sensors = sensors;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /** Whether any client is registered ("" for any key) or one with the given key. */
    public boolean hasServiceClients(String key) {
        return key == null || key.isEmpty() ? !clients.isEmpty() : clients.containsValue(key);
    }

    private boolean register(INAOServiceClient client, String apiKey, CoverageMonitor monitor,
                             Set<TSENSORTYPE> sensors) {
        if (client == null || apiKey == null || apiKey.isEmpty()) {
            return false;
        }
        clients.put(client, apiKey);
        if (monitor != null) {
            monitor.checkSensors(sensors);
        }
        return true;
    }

    public void registerInternalClient(INAOInternalClient client, String key, CoverageMonitor monitor) {
        register(client, key, monitor, EnumSet.copyOf(client.getMonitoredSensors().isEmpty()
                ? EnumSet.of(TSENSORTYPE.LOCOS) : client.getMonitoredSensors()));
    }

    public void unregisterInternalClient(INAOInternalClient client) {
        clients.remove(client);
    }

    public boolean registerLocationClient(INAOLocationClient client, String apiKey, CoverageMonitor monitor) {
        return register(client, apiKey, monitor, EnumSet.of(TSENSORTYPE.LOCOS));
    }

    public void unregisterLocationClient(INAOLocationClient client) {
        clients.remove(client);
    }

    public boolean registerCoverageClient(INAOCoverageClient client, String apiKey, CoverageMonitor monitor) {
        if (!register(client, apiKey, monitor, EnumSet.of(TSENSORTYPE.BLE))) {
            return false;
        }
        if (coverageClients.add(client)) {
            startSensor(TSENSORTYPE.BLE, coverageScans);
        }
        checkCoverage(client);
        return true;
    }

    /**
     * Tells the client of a coverage enter or exit when the beacon regions changed side since the
     * last one told; the change is recorded after the client was told.
     */
    private void checkCoverage(INAOCoverageClient client) {
        PrefRegionStore regions = new PrefRegionStore(context);
        boolean inside = regions.isInside();
        if (inside == hasTriggeredEnterCoverage()) {
            return;
        }
        if (inside) {
            Set<String> sites = regions.getRegionsByState(1);
            client.onBeaconCoverageEnter(sites.isEmpty() ? "" : sites.iterator().next());
        } else {
            client.onBeaconCoverageExit();
        }
        PrefHelper.put(context, CoverageHelper.INSIDE, inside);
    }

    public void unregisterCoverageClient(INAOCoverageClient client) {
        if (client == null) {
            return;
        }
        clients.remove(client);
        if (coverageClients.remove(client) && coverageClients.isEmpty()) {
            stopSensor(TSENSORTYPE.BLE, coverageScans);
        }
    }

    /**
     * The sites of the known beacons heard are entered beacon regions; those not heard within
     * their window are left, as the beacon-lost alarm leaves them.
     */
    @SuppressWarnings("unchecked")
    private void onCoverageScan(Object batch) {
        RegionTriggerController regions = new RegionTriggerController(new PrefRegionStore(context));
        for (Beacon beacon : meanRssiOfKnownBeacons((List<LoggerBeaconData>) batch).keySet()) {
            if (beacon.site != null) {
                regions.onRegionEnter(beacon.site, System.currentTimeMillis());
            }
        }
        regions.expireRegions();
        regions.shouldTriggerExit();
        for (INAOCoverageClient client : coverageClients) {
            checkCoverage(client);
        }
    }

    public boolean registerServiceClient(INAOServiceClient client, String apiKey) {
        return register(client, apiKey, null, EnumSet.noneOf(TSENSORTYPE.class));
    }

    public void unregisterServiceClient(INAOServiceClient client) {
        clients.remove(client);
    }

    /** Called by an engine service for the client it serves, so power modes reach it. */
    public void bindEngine(INAOServiceClient client, INAOService engine) {
        engines.put(client, engine);
    }

    public TPOWERMODE getPowerMode(INAOServiceClient client) {
        TPOWERMODE mode = powerModes.get(client);
        return mode != null ? mode : powerMode;
    }

    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    private void setPowerMode(TPOWERMODE mode, INAOServiceClient client) {
        powerMode = mode;
        powerModes.put(client, mode);
        INAOService engine = engines.get(client);
        if (engine != null) {
            engine.setPowerMode(mode);
        }
    }

    public void setLocationClientPowerMode(TPOWERMODE mode, INAOLocationClient client) {
        setPowerMode(mode, client);
    }

    public void setCoverageClientPowerMode(TPOWERMODE mode, INAOCoverageClient client) {
        setPowerMode(mode, client);
    }

    public void setServicePowerMode(TPOWERMODE mode, INAOServiceClient client) {
        setPowerMode(mode, client);
    }

    /** The version of the site data, "" while none is read. */
    public String getDatabaseVersions() {
        return getData().version;
    }

    /** The geofence at this index of the site data; null past the last one. */
    public NAOGeofenceData getGeofenceData(int index) {
        List<NAOGeofenceData> geofences = getData().geofences;
        return index >= 0 && index < geofences.size() ? geofences.get(index) : null;
    }

    /** The site data, read from the root URL the first time; empty while it cannot be read. */
    public SiteData getData() {
        if (data == null) {
            try {
                synchronize(null);
            } catch (IOException | JSONException e) {
                Log.alwaysWarn(TAG, "no site data: " + e.getMessage());
                return SiteData.EMPTY;
            }
        }
        return data;
    }

    /** Reads the site data file again; each of the given site names (if any) must be in it. */
    public synchronized SiteData synchronize(List<String> siteNames) throws IOException, JSONException {
        String root = rootURL;
        if (root == null) {
            throw new IOException("no root URL set");
        }
        URL url = new URL(new URL(root.endsWith("/") ? root : root + "/"), DATA_FILE);
        NaoContext.ProxyConfig proxy = NaoContext.proxyConfig;
        URLConnection connection;
        if (proxy != null && url.getProtocol().startsWith("http")) {
            connection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
            if (proxy.user != null) {
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString(
                        (proxy.user + ":" + proxy.password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
        } else {
            connection = url.openConnection();
        }
        String text;
        try (InputStream in = connection.getInputStream()) {
            text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        SiteData read = new SiteData(new JSONObject(text));
        if (siteNames != null) {
            for (String name : siteNames) {
                if (read.site(name) == null) {
                    throw new IOException("unknown site: " + name);
                }
            }
        }
        data = read;
        return read;
    }

    /**
     * Starts a sensor for one more engine. The sensor runs while any engine uses it, and each of
     * them gets all its data. Null when the sensor cannot run (e.g. BLE without permission) or
     * is bypassed.
     */
    public synchronized ISensorProxy startSensor(TSENSORTYPE type, ISensorObserver engine) {
        if (isBypassed(type)) {
            return null;
        }
        final Set<ISensorObserver> users = sensorUsers.computeIfAbsent(type, t -> new CopyOnWriteArraySet<>());
        ISensorProxy sensor = sensors.create(type, (t, sample) -> {
            for (ISensorObserver user : users) {
                user.notifyOfNewData(t, sample);
            }
        });
        if (sensor != null && users.add(engine) && users.size() == 1) {
            runningSensors.put(type, sensor);
            sensor.start();
        }
        return sensor;
    }

    public synchronized void stopSensor(TSENSORTYPE type, ISensorObserver engine) {
        Set<ISensorObserver> users = sensorUsers.get(type);
        if (users != null && users.remove(engine) && users.isEmpty() && runningSensors.containsKey(type)) {
            runningSensors.remove(type).stop();
        }
    }

    /** The mean signal of each known beacon heard in a BLE batch, by beacon. */
    public Map<Beacon, Integer> meanRssiOfKnownBeacons(List<LoggerBeaconData> batch) {
        Map<String, Beacon> known = getData().beacons;
        Map<Beacon, int[]> sums = new HashMap<>();
        for (LoggerBeaconData sample : batch) {
            Beacon beacon = known.get(sample.address.toUpperCase());
            if (beacon != null) {
                int[] sum = sums.computeIfAbsent(beacon, b -> new int[2]);
                sum[0] += sample.rssi;
                sum[1]++;
            }
        }
        Map<Beacon, Integer> means = new HashMap<>();
        for (Map.Entry<Beacon, int[]> entry : sums.entrySet()) {
            means.put(entry.getKey(), Math.round((float) entry.getValue()[0] / entry.getValue()[1]));
        }
        return means;
    }

    /** Whether the last coverage change told to a client was an enter. */
    public boolean hasTriggeredEnterCoverage() {
        return CoverageHelper.isInsideCoverage(context);
    }

    /** Whether the last site change told to a location client was an enter. */
    public boolean hasTriggeredEnterSite() {
        return triggeredEnterSite;
    }

    /** Called by the location engine before it tells its client of a site enter or exit, and when it stops. */
    public void setTriggeredEnterSite(boolean enter) {
        triggeredEnterSite = enter;
    }

    public LocationResponseHandler getGeofencingOSManager() {
        return geofencingOSManager;
    }

    public LocationResponseHandler getPdbsManager() {
        return pdbsManager;
    }

    public String getRootURL() {
        return rootURL;
    }

    public void setRootURL(String url) {
        rootURL = url;
    }

    public void setSensorBypass(TSENSORTYPE sensor, boolean bypass) {
        synchronized (bypassed) {
            if (bypass) {
                bypassed.add(sensor);
            } else {
                bypassed.remove(sensor);
            }
        }
    }

    public boolean isBypassed(TSENSORTYPE sensor) {
        synchronized (bypassed) {
            return bypassed.contains(sensor);
        }
    }

    public IMeasureLogger getMeasureLogger() {
        return measureLogger;
    }

    public void uploadNAOLogInfo(String info) {
        Log.writeToLog(TAG, "log info: " + info);
    }

    /** Sites and geofences (circles) and beacons (by upper-case address) of the data file. */
    public static class SiteData {
        static final SiteData EMPTY = new SiteData();
        public final String version;
        public final List<NAOGeofenceData> sites = new ArrayList<>();
        public final List<NAOGeofenceData> geofences = new ArrayList<>();
        public final Map<String, Beacon> beacons = new HashMap<>();

        private SiteData() {
            version = "";
        }

        SiteData(JSONObject json) throws JSONException {
            version = json.optString("version", "");
            readCircles(json.optJSONArray("sites"), sites);
            readCircles(json.optJSONArray("geofences"), geofences);
            JSONArray list = json.optJSONArray("beacons");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject b = list.getJSONObject(i);
                Beacon beacon = new Beacon(b.getString("address").toUpperCase(), b.optString("name", b.getString("address")),
                        b.optString("site", null), b.optInt("txPower", -59));
                beacons.put(beacon.address, beacon);
            }
        }

        private static void readCircles(JSONArray list, List<NAOGeofenceData> into) throws JSONException {
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                into.add(new NAOGeofenceData(c.optInt("id", i), c.getString("name"), c.getDouble("latitude"),
                        c.getDouble("longitude"), c.getDouble("radius")));
            }
        }

        public NAOGeofenceData site(String name) {
            for (NAOGeofenceData site : sites) {
                if (site.getName().equals(name)) {
                    return site;
                }
            }
            return null;
        }
    }

    /** A beacon of the data file; txPower is its signal (dBm) at one metre. */
    public static class Beacon {
        public final String address;
        public final String name;
        public final String site;
        public final int txPower;

        Beacon(String address, String name, String site, int txPower) {
            this.address = address;
            this.name = name;
            this.site = site;
            this.txPower = txPower;
        }

        /** Distance in metres by the log-distance path loss model (free space). */
        public double distance(int rssi) {
            return Math.pow(10, (txPower - rssi) / 20.0);
        }
    }

    /** Takes one OS location for a cloud-side computation (site geofences, database sync). */
    public static class LocationResponseHandler {
        private final String name;

        LocationResponseHandler(String name) {
            this.name = name;
        }

        public void onLocationResponse(LocationFix fix, String appKey) {
            if (fix != null) {
                Log.writeToLog(TAG, name + " location " + fix.getY() + "," + fix.getX() + " for " + appKey);
            }
        }
    }

    /**
     * Survey recorder: while recording, files/<logName>.csv ("measurements" when no name is given)
     * gets a line per measurement: "time,LOC,latitude,longitude,altitude,source" for each location
     * the user reports, "time,BLE,address,rssi" for each beacon heard and, with MEMS recording,
     * "time,MEMS,rotationHeading,magneticHeading" for each motion sample.
     */
    class MeasureLogger implements IMeasureLogger, ISensorObserver {
        private Writer writer;
        private volatile boolean mems;

        @Override
        public void onNewUserLoc(LocationFix location, int sourceType) {
            write(location.getTime() + ",LOC," + location.getY() + "," + location.getX() + "," + location.getZ()
                    + "," + sourceType);
        }

        @Override
        public void notifyOfNewData(TSENSORTYPE type, Object data) {
            for (Object sample : data instanceof List ? (List<?>) data : new ArrayList<>()) {
                if (sample instanceof LoggerBeaconData) {
                    LoggerBeaconData beacon = (LoggerBeaconData) sample;
                    write(beacon.time + ",BLE," + beacon.address + "," + beacon.rssi);
                } else if (sample instanceof MemsSample) {
                    MemsSample motion = (MemsSample) sample;
                    write(motion.timestamp + ",MEMS," + motion.rotationHeading + "," + motion.magneticHeading);
                }
            }
        }

        private synchronized void write(String line) {
            if (writer != null) {
                try {
                    writer.write(line + "\n");
                    writer.flush();
                } catch (IOException e) {
                    Log.alwaysError(TAG, "measurement not written: " + e.getMessage());
                }
            }
        }

        @Override
        public void setMemsRecording(boolean recording) {
            mems = recording;
        }

        @Override
        public void startLoggingMeasurements(String logName, boolean append) {
            stopLoggingMeasurements();
            File file = new File(context.getFilesDir(), (logName == null || logName.isEmpty() ? "measurements" : logName) + ".csv");
            try {
                synchronized (this) {
                    writer = new FileWriter(file, append);
                }
            } catch (IOException e) {
                Log.alwaysError(TAG, "cannot log measurements to " + file + ": " + e.getMessage());
                return;
            }
            startSensor(TSENSORTYPE.BLE, this);
            if (mems) {
                startSensor(TSENSORTYPE.MEMS, this);
            }
        }

        @Override
        public void stopLoggingMeasurements() {
            stopSensor(TSENSORTYPE.BLE, this);
            stopSensor(TSENSORTYPE.MEMS, this);
            synchronized (this) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.alwaysError(TAG, "measurement log not closed: " + e.getMessage());
                    }
                    writer = null;
                }
            }
        }
    }
}
