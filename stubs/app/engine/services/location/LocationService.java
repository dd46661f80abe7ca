// Stand-in for the positioning engine's location service interface (proprietary, not rebuilt).
package app.engine.services.location;

import com.telmeno.naosdk.api.INAOService;

public interface LocationService extends INAOService {
}
