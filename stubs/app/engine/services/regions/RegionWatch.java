// Stand-in for the proprietary engine's region test, shared by the region and location engine
// stand-ins: each fix is tested against circles from the core stand-in's site data; entering and
// leaving a circle are reported in the order they happen.
package app.engine.services.regions;

import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.engine.core.NaoCore;

public abstract class RegionWatch {

    private final Set<NAOGeofenceData> inside = new HashSet<>();

    /** The circles to watch, from the site data. */
    protected abstract List<NAOGeofenceData> regions(NaoCore.SiteData data);

    protected abstract void onEnter(NAOGeofenceData region, long time);

    protected abstract void onExit(NAOGeofenceData region, long time);

    public synchronized void onFix(LocationFix fix) {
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

    /** Forgets the circles entered, reporting no exit. */
    public synchronized void clear() {
        inside.clear();
    }
}
