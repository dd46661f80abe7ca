package io.pellatro.app;

import android.app.Application;

import app.config.a_2;

/**
 * Builds the configuration from this context and the key and hands it to a_2.a when the process
 * starts.
 */
public class PellatroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String apiKey = "YOUR_PELLATRO_API_KEY";
        a_2 config = new a_2.b_2(this, apiKey).a();
        a_2.a(config);
    }
}
