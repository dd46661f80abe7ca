// Stand-in for the proprietary positioning engine: no beacon map or radio map exists here, so
// each fix comes from the OS location the LocationSensor gives (indoor, with its altitude as
// level, when the OS gives an altitude), with the heading from the motion sensors when they
// give one. BLE runs so that power modes reach the beacon scanner; its samples have nothing to
// be matched against. Entering and leaving a site of the core stand-in's data are told to the
// client, as the region stand-ins' test (RegionWatch) finds them.
package app.engine.services.location;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.LocationSample;
import com.telmeno.models.MemsSample;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorProxyFactory;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.engine.core.NaoCore;
import app.engine.services.regions.RegionWatch;

public class LocationServiceImpl implements LocationService, ISensorObserver {

    private static final double MAX_ACCURACY = 1000;
    private static final TSENSORTYPE[] SENSORS = {TSENSORTYPE.LOCOS, TSENSORTYPE.MEMS, TSENSORTYPE.BLE};

    private final INAOLocationClient client;
    private final Context context;
    private final Map<TSENSORTYPE, ISensorProxy> sensors = new EnumMap<>(TSENSORTYPE.class);
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;
    private volatile double heading = Double.NaN;
    private volatile boolean running;
    private boolean hasFix;
    private final RegionWatch sites = new RegionWatch() {
        @Override
        protected List<NAOGeofenceData> regions(NaoCore.SiteData data) {
            return data.sites;
        }

        @Override
        protected void onEnter(NAOGeofenceData site, long time) {
            core().setTriggeredEnterSite(true);
            client.onEnterSite(site.getName());
        }

        @Override
        protected void onExit(NAOGeofenceData site, long time) {
            core().setTriggeredEnterSite(false);
            client.onExitSite(site.getName());
        }
    };

    public LocationServiceImpl(INAOLocationClient client, Context context) {
        this.client = client;
        this.context = context;
        NaoServiceManager.getService().getNaoContext().naoContextCore.bindEngine(client, this);
    }

    private SensorProxyFactory factory() {
        return NaoServiceManager.getService().getNaoContext().getSensorsManager();
    }

    private NaoCore core() {
        return NaoServiceManager.getService().getNaoContext().naoContextCore;
    }

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        for (String permission : NAOServicesConfig.BASIC_PERMISSIONS) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                client.onError(NAOERRORCODE.GENERIC_ERROR, "Permission not granted: " + permission);
                return;
            }
        }
        running = true;
        hasFix = false;
        heading = Double.NaN;
        for (TSENSORTYPE type : SENSORS) {
            ISensorProxy sensor = core().startSensor(type, this);
            if (sensor != null) {
                sensors.put(type, sensor);
                sensor.setPowerMode(sensorMode(powerMode));
            }
        }
        factory().requestWakelock(true);
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (TSENSORTYPE type : sensors.keySet()) {
            core().stopSensor(type, this);
        }
        sensors.clear();
        sites.clear();
        core().setTriggeredEnterSite(false);
        factory().releaseWakelock(true);
        client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
    }

    @Override
    public synchronized void setPowerMode(TPOWERMODE mode) {
        powerMode = mode;
        for (ISensorProxy sensor : sensors.values()) {
            sensor.setPowerMode(sensorMode(mode));
        }
    }

    private static TSENSORPOWERMODE sensorMode(TPOWERMODE mode) {
        return mode == TPOWERMODE.HIGH ? TSENSORPOWERMODE.HIGH : TSENSORPOWERMODE.LOW;
    }

    @Override
    public void notifyOfNewData(TSENSORTYPE type, Object data) {
        if (!running) {
            return;
        }
        if (type == TSENSORTYPE.LOCOS && data instanceof LocationSample) {
            onOsLocation((LocationSample) data);
        } else if (type == TSENSORTYPE.MEMS && data instanceof List) {
            List<?> samples = (List<?>) data;
            if (!samples.isEmpty() && samples.get(samples.size() - 1) instanceof MemsSample) {
                MemsSample last = (MemsSample) samples.get(samples.size() - 1);
                if (last.rotationVector != null) {
                    heading = last.rotationHeading;
                } else if (last.magneticField != null) {
                    heading = last.magneticHeading;
                }
            }
        }
    }

    private void onOsLocation(LocationSample sample) {
        boolean indoor = !Double.isNaN(sample.altitude);
        double accuracy = Double.isNaN(sample.accuracy) ? 0 : Math.min(sample.accuracy, MAX_ACCURACY);
        double fixHeading = !Double.isNaN(heading) ? heading : sample.bearing;
        LocationFix fix = new LocationFix(sample.time, sample.longitude, sample.latitude,
                indoor ? sample.altitude : 0, accuracy, fixHeading, indoor, false);
        Log.restricted(LocationServiceImpl.class.getName(), "fix " + sample.latitude + "," + sample.longitude);
        client.onNewLocation(fix);
        if (!hasFix) {
            hasFix = true;
            client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
        }
        sites.onFix(fix);
    }
}
