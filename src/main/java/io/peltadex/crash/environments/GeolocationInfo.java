/*
 * Fetches a geolocation answer on a background thread and keeps it in a static cache, which any
 * thread reads through synchronized accessors. Until a fetch succeeds, getCachedInstance returns
 * null. A failed fetch leaves any earlier answer in place, and clearCache empties the cache.
 */
package io.peltadex.crash.environments;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.utils.DebugUtils;

import org.json.JSONObject;

/**
 * Where the device is, as the geolocation service answers for its address. createAsync fetches
 * it on a thread and caches the answer; the system property solid.geolocation.url points at
 * another service.
 */
public class GeolocationInfo {
    private static final String TAG = GeolocationInfo.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private static GeolocationInfo sCached;

    public static synchronized GeolocationInfo getCachedInstance() {
        return sCached;
    }

    public static synchronized void clearCache() {
        sCached = null;
    }

    private static synchronized void setCache(GeolocationInfo info) {
        sCached = info;
    }

    /**
     * Returns at once and starts a new thread on each call. If the fetch fails or its body is not
     * JSON, the exception is logged and the cache is left unchanged.
     */
    public static void createAsync() {
        new SolidThread("SolidGeolocationThread") {
            @Override
            public void run() {
                String url = System.getProperty("solid.geolocation.url", SolidConstants.GEOLOCATION_URL);
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    // Only a 2xx answer replaces the cache.
                    if (response.isSuccessful()) {
                        setCache(new GeolocationInfo(new JSONObject(response.body().string())));
                    }
                } catch (Exception e) {
                    sLogger.d("failed to fetch geolocation: " + e);
                }
            }
        }.start();
    }

    private final JSONObject mAnswer;

    private GeolocationInfo(JSONObject answer) {
        mAnswer = answer;
    }

    /**
     * Returns the parsed answer itself, not a copy, so any change to it changes the cached value.
     */
    public JSONObject toJSONObject() {
        return mAnswer;
    }
}
