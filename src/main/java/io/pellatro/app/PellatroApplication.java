package io.pellatro.app;

import android.app.Application;

import app.config.PellatroConfiguration;

/**
 * Builds the configuration from this context and the key and hands it to PellatroConfiguration.setInstance when the process
 * starts.
 */
public class PellatroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String apiKey = "YOUR_PELLATRO_API_KEY";
        PellatroConfiguration config = new PellatroConfiguration.Builder(this, apiKey).build();
        PellatroConfiguration.setInstance(config);
    }
}
