// Stand-in for the proprietary beacon proximity engine: the nearest known beacon of each BLE
// batch (distance from its mean signal and its power at one metre), told when it changes.
package app.engine.services.beacons;

import com.telmeno.naosdk.api.INAOBeaconProximityClient;

import java.util.Map;

import app.engine.core.NaoCore;

public class BeaconProximityServiceImpl extends BeaconServiceImpl {

    private final INAOBeaconProximityClient client;
    private NaoCore.Beacon nearest;

    public BeaconProximityServiceImpl(INAOBeaconProximityClient client) {
        super(client);
        this.client = client;
    }

    @Override
    protected synchronized void onBeacons(Map<NaoCore.Beacon, Integer> meanRssi) {
        NaoCore.Beacon best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<NaoCore.Beacon, Integer> entry : meanRssi.entrySet()) {
            double distance = entry.getKey().distance(entry.getValue());
            if (distance < bestDistance) {
                best = entry.getKey();
                bestDistance = distance;
            }
        }
        if (best != nearest) {
            nearest = best;
            client.onProximityChange(best.name, bestDistance);
        }
    }
}
