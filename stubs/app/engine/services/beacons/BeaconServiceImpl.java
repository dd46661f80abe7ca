// Stand-in for the proprietary engine's beacon logic: the BLE scans the sensors deliver are
// matched against the beacons of the core stand-in's site data, each batch giving the mean
// signal of every known beacon heard.
package app.engine.services.beacons;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.List;
import java.util.Map;

import app.engine.core.NaoCore;

public abstract class BeaconServiceImpl implements INAOService, ISensorObserver {

    private final INAOServiceClient client;
    private final NaoCore core;
    private volatile ISensorProxy sensor;
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;

    protected BeaconServiceImpl(INAOServiceClient client) {
        this.client = client;
        core = NaoServiceManager.getService().getNaoContext().naoContextCore;
        core.bindEngine(client, this);
    }

    /** The known beacons heard in one batch, with their mean signal. */
    protected abstract void onBeacons(Map<NaoCore.Beacon, Integer> meanRssi);

    @Override
    public synchronized void start() {
        if (sensor == null) {
            sensor = core.startSensor(TSENSORTYPE.BLE, this);
            if (sensor == null) {
                client.onError(NAOERRORCODE.GENERIC_ERROR, "BLE is not available");
                return;
            }
            setPowerMode(powerMode);
        }
    }

    @Override
    public synchronized void stop() {
        if (sensor != null) {
            sensor = null;
            core.stopSensor(TSENSORTYPE.BLE, this);
        }
    }

    @Override
    public void setPowerMode(TPOWERMODE mode) {
        powerMode = mode;
        ISensorProxy running = sensor;
        if (running != null) {
            running.setPowerMode(mode == TPOWERMODE.HIGH ? TSENSORPOWERMODE.HIGH : TSENSORPOWERMODE.LOW);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void notifyOfNewData(TSENSORTYPE type, Object data) {
        if (sensor != null && type == TSENSORTYPE.BLE && data instanceof List) {
            Map<NaoCore.Beacon, Integer> meanRssi = core.meanRssiOfKnownBeacons((List<LoggerBeaconData>) data);
            if (!meanRssi.isEmpty()) {
                onBeacons(meanRssi);
            }
        }
    }
}
