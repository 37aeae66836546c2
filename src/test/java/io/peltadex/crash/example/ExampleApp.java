package io.peltadex.crash.example;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConfiguration;
import io.peltadex.crash.network.implementation.volley.BasicNetwork;
import io.peltadex.crash.network.implementation.volley.HurlStack;

/**
 * The example app: it starts the SDK when its process starts.
 */
public class ExampleApp extends Application {

    public static final String API_KEY = "example-app-key";

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        SolidClient.init(this, API_KEY, configuration());
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(this, new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * The app's Volley queue, on the SDK's network so that its traffic is reported.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static SolidConfiguration configuration() {
        SolidConfiguration config = new SolidConfiguration();
        config.actionLogWatchInterval = 500;
        config.useAnr = true;
        config.useVideo = true;
        return config;
    }
}
