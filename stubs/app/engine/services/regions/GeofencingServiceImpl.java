// Stand-in for the proprietary geofencing engine: the geofences of the core stand-in's site data,
// entered and left by the locations the location engine stand-in computes.
package app.engine.services.regions;

import android.content.Context;

import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.external.NAOGeofenceData;

import java.util.List;

import app.engine.core.NaoCore;

public class GeofencingServiceImpl extends RegionServiceImpl {

    private final INAOGeofencingClient client;

    public GeofencingServiceImpl(INAOGeofencingClient client, Context context) {
        super(client, context);
        this.client = client;
    }

    @Override
    protected List<NAOGeofenceData> regions(NaoCore.SiteData data) {
        return data.geofences;
    }

    @Override
    protected void onEnter(NAOGeofenceData region, long time) {
        client.onEnterGeofence(region);
    }

    @Override
    protected void onExit(NAOGeofenceData region, long time) {
        client.onExitGeofence(region);
    }
}
