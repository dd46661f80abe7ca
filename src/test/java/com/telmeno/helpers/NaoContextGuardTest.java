/*
 * Tests NaoContextGuard against the static NaoServiceManager. isReady only reports whether a
 * service exists, and canInstantiate restarts one from the class name saved in preferences.
 * isEnabled is true only while a location client is registered with the context core.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NaoContextGuardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the shared static service so neither test leaves one running.
        NaoServiceManager.stopService();
    }

    @Test
    public void canInstantiateRecreatesTheServiceThatIsReadyOnlyChecks() {
        NaoServiceManager.startService(context, NaoService.class);
        // Starting the service saves its class name under the [logger]service_name preference,
        // which is what canInstantiate later reads.
        assertEquals(NaoService.class.getName(), PrefHelper.get(context, "[logger]service_name", null));
        NaoServiceManager.stopService();

        // After stopService no service exists, so isReady is false while the saved name remains.
        assertFalse(NaoContextGuard.isReady());
        // canInstantiate returns true and, as a side effect, brings the service back, so isReady
        // afterwards is true.
        assertTrue(NaoContextGuard.canInstantiate());
        assertTrue(NaoContextGuard.isReady());
    }

    @Test
    public void enabledOnlyWhileAClientIsRegistered() {
        NaoServiceManager.startService(context, NaoService.class);
        // A running service with no registered client is not enabled.
        assertFalse(NaoContextGuard.isEnabled(context, true));

        // Every callback does nothing; only the client's presence in the core counts.
        INAOLocationClient client = new INAOLocationClient() {
            public void onNewLocation(LocationFix location) {
            }

            public void onStatusChanged(TNAOFIXSTATUS status) {
            }

            public void onEnterSite(String siteId) {
            }

            public void onExitSite(String siteId) {
            }

            public void onError(NAOERRORCODE errorCode, String message) {
            }
        };
        NaoServiceManager.getService().getNaoContext().naoContextCore.registerLocationClient(client, "key", null);
        // Registered directly on naoContextCore, so isEnabled now returns true.
        assertTrue(NaoContextGuard.isEnabled(context, false));

        NaoServiceManager.getService().getNaoContext().naoContextCore.unregisterLocationClient(client);
        // Unregistering the same instance returns isEnabled to false.
        assertFalse(NaoContextGuard.isEnabled(context, false));
    }
}
