package io.pellatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.PellatroConfiguration;

@RunWith(RobolectricTestRunner.class)
public class PellatroApplicationTest {

    @Test
    public void processStartSetsTheConfigurationWithItsKey() {
        PellatroApplication app = (PellatroApplication) RuntimeEnvironment.getApplication();
        PellatroConfiguration config = PellatroConfiguration.getInstance();
        assertEquals("YOUR_PELLATRO_API_KEY", config.getApiKey());
        assertSame(app, config.getContext());
        assertEquals(System.getProperty("pellatro.serverUrl", "https://api.pellatro.io/"), config.getServerUrl());
    }
}
