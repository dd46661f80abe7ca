/*
 * Checks the process-wide PellatroConfiguration singleton: its API key, an application context
 * that is a PellatroApplication, and a server URL taken from the pellatro.serverUrl system
 * property with the public default when unset.
 */
package io.pellatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.PellatroConfiguration;

@RunWith(RobolectricTestRunner.class)
public class PellatroApplicationTest {

    @Test
    public void processStartSetsTheConfigurationWithItsKey() {
        PellatroConfiguration config = PellatroConfiguration.getInstance();
        assertEquals("YOUR_PELLATRO_API_KEY", config.getApiKey());
        // The configuration keeps the first process's application: earlier tests may have made it.
        assertTrue(config.getContext() instanceof PellatroApplication);
        assertEquals(System.getProperty("pellatro.serverUrl", "https://api.pellatro.io/"), config.getServerUrl());
    }
}
