// Stand-in for the proprietary analytics engine: with no analytics server, each visit of a site
// of the core stand-in's data (from the fix that entered it to the fix that left it) goes to the
// client instead of being uploaded.
package app.engine.services.regions;

import android.content.Context;

import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.external.NAOGeofenceData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.engine.core.NaoCore;

public class AnalyticsServiceImpl extends RegionServiceImpl {

    private final INAOAnalyticsClient client;
    private final Map<NAOGeofenceData, Long> enterTimes = new HashMap<>();

    public AnalyticsServiceImpl(INAOAnalyticsClient client, Context context) {
        super(client, context);
        this.client = client;
    }

    @Override
    protected List<NAOGeofenceData> regions(NaoCore.SiteData data) {
        return data.sites;
    }

    @Override
    protected void onEnter(NAOGeofenceData site, long time) {
        enterTimes.put(site, time);
    }

    @Override
    protected void onExit(NAOGeofenceData site, long time) {
        client.onSiteVisit(site.getName(), enterTimes.remove(site), time);
    }
}
