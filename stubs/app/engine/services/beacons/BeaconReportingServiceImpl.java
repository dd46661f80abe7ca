// Stand-in for the proprietary beacon reporting engine: with no server to report to, the mean
// signal of each known beacon heard in a BLE batch goes to the client.
package app.engine.services.beacons;

import com.telmeno.naosdk.api.INAOBeaconReportingClient;

import java.util.HashMap;
import java.util.Map;

import app.engine.core.NaoCore;

public class BeaconReportingServiceImpl extends BeaconServiceImpl {

    private final INAOBeaconReportingClient client;

    public BeaconReportingServiceImpl(INAOBeaconReportingClient client) {
        super(client);
        this.client = client;
    }

    @Override
    protected void onBeacons(Map<NaoCore.Beacon, Integer> meanRssi) {
        HashMap<String, Integer> report = new HashMap<>();
        for (Map.Entry<NaoCore.Beacon, Integer> entry : meanRssi.entrySet()) {
            report.put(entry.getKey().name, entry.getValue());
        }
        client.onBeaconReport(report);
    }
}
