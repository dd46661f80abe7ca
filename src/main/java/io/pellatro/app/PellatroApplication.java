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
        PellatroConfiguration.Builder builder = new PellatroConfiguration.Builder(this, apiKey);
        // A run or a test points the app at another server (e.g. the local stand-in) with
        // -Dpellatro.serverUrl=http://127.0.0.1:PORT/; without it the default server is used.
        String serverUrl = System.getProperty("pellatro.serverUrl");
        if (serverUrl != null) {
            builder.serverUrl(serverUrl);
        }
        PellatroConfiguration config = builder.build();
        PellatroConfiguration.setInstance(config);
    }
}
