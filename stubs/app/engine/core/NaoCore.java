// Stand-in for the positioning SDK's proprietary core (the native engine's client registry,
// coverage detection, site geofences, database sync and log upload). It keeps the registered
// clients, their power modes and the engine service serving each; the sites' beacons and
// geofences come from SiteData's file; coverage enter and exit follow the beacon regions that the
// background scans and the beacon-lost alarm keep; the cloud-side parts have no server here and
// only log.
package app.engine.core;

import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.PrefRegionStore;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.CoverageMonitor;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NaoCore {

    private static final String TAG = "NaoCore";
    /** CoverageHelper reads it back as isInsideCoverage. */
    private static final String INSIDE_COVERAGE = "inside_coverage";

    /** Every registered client with its API key. */
    private final Map<INAOServiceClient, String> clients = new ConcurrentHashMap<>();
    private final Map<INAOServiceClient, TPOWERMODE> powerModes = new ConcurrentHashMap<>();
    private final Map<INAOServiceClient, INAOService> engines = new ConcurrentHashMap<>();
    private final Set<TSENSORTYPE> bypassed = EnumSet.noneOf(TSENSORTYPE.class);
    private final Context context;
    private volatile boolean started;
    private volatile String rootURL;
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;
    private final MeasureLogger measureLogger = new MeasureLogger();
    private final LocationResponseHandler geofencingOSManager = new LocationResponseHandler("geofencing");
    private final LocationResponseHandler pdbsManager = new LocationResponseHandler("pdbs");

    public NaoCore(Context context, String rootURL) {
        this.context = context;
        this.rootURL = rootURL;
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
        PrefHelper.put(context, INSIDE_COVERAGE, inside);
    }

    public void unregisterCoverageClient(INAOCoverageClient client) {
        clients.remove(client);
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

    /** The engine of the services other than location: it runs and keeps its power mode. */
    public INAOService createService(final INAOServiceClient client, Context context) {
        INAOService engine = new INAOService() {
            @Override
            public void start() {
                Log.writeToLog(TAG, "service started for " + clients.get(client));
            }

            @Override
            public void stop() {
                Log.writeToLog(TAG, "service stopped for " + clients.get(client));
            }

            @Override
            public void setPowerMode(TPOWERMODE mode) {
                powerModes.put(client, mode);
            }
        };
        bindEngine(client, engine);
        return engine;
    }

    /** No site database is installed on this device. */
    public String getDatabaseVersions() {
        return "";
    }

    /** No geofence is known without a site database. */
    public NAOGeofenceData getGeofenceData(int index) {
        return null;
    }

    /** Whether the last coverage change told to a client was an enter. */
    public boolean hasTriggeredEnterCoverage() {
        return PrefHelper.get(context, INSIDE_COVERAGE, false);
    }

    public boolean hasTriggeredEnterSite() {
        return false;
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

    /** Survey recorder: logs the user's reported locations while recording. */
    static class MeasureLogger implements IMeasureLogger {
        private volatile boolean recording;
        private volatile boolean mems;

        @Override
        public void onNewUserLoc(LocationFix location, int sourceType) {
            if (recording) {
                Log.writeToLog(TAG, "user location " + location.getY() + "," + location.getX() + "," + location.getZ()
                        + " source " + sourceType);
            }
        }

        @Override
        public void setMemsRecording(boolean recording) {
            mems = recording;
        }

        @Override
        public void startLoggingMeasurements(String logName, boolean append) {
            recording = true;
            Log.writeToLog(TAG, "logging measurements to " + logName + (mems ? " with MEMS" : ""));
        }

        @Override
        public void stopLoggingMeasurements() {
            recording = false;
        }
    }
}
