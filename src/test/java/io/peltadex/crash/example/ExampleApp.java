package io.peltadex.crash.example;

import android.app.Application;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConfiguration;

/**
 * The example app: it starts the SDK when its process starts.
 */
public class ExampleApp extends Application {

    public static final String API_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        SolidClient.init(this, API_KEY, configuration());
    }

    public static SolidConfiguration configuration() {
        SolidConfiguration config = new SolidConfiguration();
        config.actionLogWatchInterval = 500;
        config.useAnr = true;
        config.useVideo = true;
        return config;
    }
}
