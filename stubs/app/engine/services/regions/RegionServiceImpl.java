// Stand-in for the proprietary engine's region logic (geofences, site visits): the location
// engine stand-in computes the user's location, and each fix goes through the region test
// (RegionWatch) against circles from the core stand-in's site data.
package app.engine.services.regions;

import android.content.Context;

import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

import app.engine.services.location.LocationServiceImpl;

public abstract class RegionServiceImpl extends RegionWatch implements INAOService {

    private final LocationServiceImpl location;

    protected RegionServiceImpl(final INAOServiceClient client, Context context) {
        location = new LocationServiceImpl(new INAOLocationClient() {
            @Override
            public void onNewLocation(LocationFix fix) {
                onFix(fix);
            }

            @Override
            public void onError(NAOERRORCODE errorCode, String message) {
                client.onError(errorCode, message);
            }

            @Override
            public void onStatusChanged(TNAOFIXSTATUS status) {
            }

            @Override
            public void onEnterSite(String siteId) {
            }

            @Override
            public void onExitSite(String siteId) {
            }
        }, context);
        NaoServiceManager.getService().getNaoContext().naoContextCore.bindEngine(client, this);
    }

    @Override
    public void start() {
        location.start();
    }

    @Override
    public synchronized void stop() {
        location.stop();
        clear();
    }

    @Override
    public void setPowerMode(TPOWERMODE powerMode) {
        location.setPowerMode(powerMode);
    }
}
