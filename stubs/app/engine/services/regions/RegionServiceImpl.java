// Stand-in for the proprietary engine's region logic (geofences, site visits): the location
// engine stand-in computes the user's location, and each fix is tested against circles from the
// core stand-in's site data; entering and leaving a circle are reported in the order they happen.
package app.engine.services.regions;

import android.content.Context;

import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.engine.core.NaoCore;
import app.engine.services.location.LocationServiceImpl;

public abstract class RegionServiceImpl implements INAOService {

    private final Set<NAOGeofenceData> inside = new HashSet<>();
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

    /** The circles to watch, from the site data. */
    protected abstract List<NAOGeofenceData> regions(NaoCore.SiteData data);

    protected abstract void onEnter(NAOGeofenceData region, long time);

    protected abstract void onExit(NAOGeofenceData region, long time);

    private synchronized void onFix(LocationFix fix) {
        NaoCore core = NaoServiceManager.getService().getNaoContext().naoContextCore;
        List<NAOGeofenceData> regions = regions(core.getData());
        for (NAOGeofenceData region : new ArrayList<>(inside)) {
            if (!regions.contains(region) || !region.contains(fix.getY(), fix.getX())) {
                inside.remove(region);
                onExit(region, fix.getTime());
            }
        }
        for (NAOGeofenceData region : regions) {
            if (!inside.contains(region) && region.contains(fix.getY(), fix.getX())) {
                inside.add(region);
                onEnter(region, fix.getTime());
            }
        }
    }

    @Override
    public void start() {
        location.start();
    }

    @Override
    public synchronized void stop() {
        location.stop();
        inside.clear();
    }

    @Override
    public void setPowerMode(TPOWERMODE powerMode) {
        location.setPowerMode(powerMode);
    }
}
