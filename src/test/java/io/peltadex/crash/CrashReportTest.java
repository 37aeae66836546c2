/*
 * Crash reporting tests against the host's test backend. setUp starts the SDK with the default
 * configuration, records every crash response the sender reports, and waits for a cached
 * geolocation, which the reports carry. Reports are found as received -crash.json files: each test
 * notes the count before acting and reads the file at that index once nextCrash has delivered the
 * pending service intents. Three paths are covered: an uncaught exception, custom exceptions with
 * user data and a fatal flag, and crashes stored while offline then sent together on reconnect.
 */
package io.peltadex.crash;

import android.app.Application;
import android.net.ConnectivityManager;

import io.peltadex.crash.entities.sugar.TrackingInfo;
import io.peltadex.crash.environments.GeolocationInfo;
import io.peltadex.crash.example.ExampleActivity;
import io.peltadex.crash.example.SolidHost;
import io.peltadex.crash.network.TrackingInfoSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static final String KEY = "crash-test-key";

    private Application mApp;
    /**
     * Synchronized because the listener may add to it from another thread while waitFor polls it
     * on the test thread.
     */
    private final List<JSONObject> mCrashAnswers = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SolidHost.start(mApp, KEY, SolidConfiguration.DEFAUlT);
        TrackingInfoSender.getInstance(SolidClient.getInstance()).addOnCrashSentListener(new TrackingInfoSender.OnCrashSentListener() {
            @Override
            public void onCrashSent(JSONObject jsonResp) {
                mCrashAnswers.add(jsonResp);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GeolocationInfo.getCachedInstance() != null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        SolidHost.shutdown();
    }

    /**
     * The SDK must upload the crash and then hand the very same throwable, once, to the host's
     * original handler.
     */
    @Test
    public void uncaughtCrashIsUploadedThenHandedToTheHostHandler() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        SolidHost.idleLifecycle();
        int before = SolidHost.received("-crash.json").size();

        final IllegalStateException boom = new IllegalStateException("boom", new ArithmeticException("cause"));
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw boom;
            }
        }, "worker");
        worker.start();
        worker.join();
        assertEquals(Collections.<Throwable>singletonList(boom), SolidHost.sEndedByAndroid);

        JSONObject body = nextCrash(before);
        assertEquals(KEY, body.getString("app_key"));
        // With no user set, the anonymous identifier is used both as user_uid and as
        // data.user.identifier.
        String anonymous = SolidUserInfo.getAnonymous(mApp).getIdentifier();
        assertEquals(anonymous, body.getString("user_uid"));
        JSONObject data = body.getJSONObject("data");
        JSONObject error = data.getJSONArray("error").getJSONObject(0);
        // name is the thread name given to the worker; the cause's message appears under
        // inner_error.
        assertEquals("worker", error.getString("name"));
        assertEquals(IllegalStateException.class.getName(), error.getString("class_name"));
        assertEquals("boom", error.getString("message"));
        assertEquals("cause", error.getJSONObject("inner_error").getString("message"));
        assertEquals(mApp.getPackageName(), data.getJSONObject("client").getString("package_name"));
        assertTrue(data.getJSONObject("environment").has("free_ram_size"));
        assertTrue(data.getJSONObject("network").has("connected"));
        assertEquals("127.0.0.1", data.getJSONObject("geolocation").getString("query"));
        assertEquals(anonymous, data.getJSONObject("user").getString("identifier"));
        // The activity built above heads the activity stack, and its lifecycle diff is the first
        // action log entry.
        assertEquals(ExampleActivity.class.getName(), data.getJSONArray("activity_stack").getJSONObject(0).getString("name"));
        assertEquals("activity_diff", data.getJSONArray("action_logs").getJSONObject(0).getString("type"));

        // Success means no stored TrackingInfo row is left and one response arrived, echoing the
        // report's uuid under obj.data.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackingInfo.count(TrackingInfo.class) == 0 && mCrashAnswers.size() == 1;
            }
        });
        assertEquals(data.getString("uuid"), mCrashAnswers.get(0).getJSONObject("obj").getJSONObject("data").getString("uuid"));
    }

    @Test
    public void customExceptionCarriesCustomDataAndTheAppsUser() throws Exception {
        // A user set through SolidClient replaces the anonymous one in both places the report
        // names it.
        SolidClient.setUser(new SolidUserInfo("user-42"));
        int before = SolidHost.received("-crash.json").size();
        // Without the fatal flag nothing reaches the host handler; the custom JSON is sent as
        // user_custom_data.
        SolidClient.sendCustomException(new RuntimeException("handled"), new JSONObject().put("cart", 3));
        JSONObject body = nextCrash(before);
        assertEquals("user-42", body.getString("user_uid"));
        assertEquals("user-42", body.getJSONObject("data").getJSONObject("user").getString("identifier"));
        assertEquals(3, body.getJSONObject("data").getJSONObject("user_custom_data").getInt("cart"));
        assertTrue(SolidHost.sEndedByAndroid.isEmpty());

        RuntimeException fatal = new RuntimeException("fatal");
        // With the fatal flag the exception is handed to the host handler, and with no custom data
        // the field is JSON null.
        SolidClient.sendCustomException(fatal, true);
        assertEquals(Collections.<Throwable>singletonList(fatal), SolidHost.sEndedByAndroid);
        body = nextCrash(before + 1);
        assertTrue(body.getJSONObject("data").isNull("user_custom_data"));
    }

    @Test
    public void offlineCrashesAreKeptAndSentInOneBulkCallOnReconnect() throws Exception {
        // With the backend unreachable, the first send fails once and the second brings the
        // failure count to three, so the test expects both stored crashes to be tried: one plus
        // two attempts.
        SolidHost.setBackendReachable(false);
        final TrackingInfoSender sender = TrackingInfoSender.getInstance(SolidClient.getInstance());
        final List<TrackingInfo> failed = Collections.synchronizedList(new ArrayList<TrackingInfo>());
        sender.addObserver(new TrackingInfoSender.Observer() {
            @Override
            public void onSendSuccess(TrackingInfo info, JSONObject response) {
            }

            @Override
            public void onSendFailure(TrackingInfo info, com.squareup.okhttp.Request request, java.io.IOException e) {
                failed.add(info);
            }
        });
        SolidClient.sendCustomException(new RuntimeException("first"));
        SolidHost.deliverServiceIntents(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.size() == 1;
            }
        });
        SolidClient.sendCustomException(new RuntimeException("second"));
        SolidHost.deliverServiceIntents(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.size() == 3;
            }
        });
        // Both failed crashes stay stored as rows.
        assertEquals(2, TrackingInfo.count(TrackingInfo.class));
        SolidHost.setBackendReachable(true);

        GeolocationInfo located = GeolocationInfo.getCachedInstance();
        int bulks = SolidHost.received("-crash.json").size();
        // Going offline and back online triggers a single bulk upload; its crashes array and the
        // response's objs array must match in count (two) and uuid order.
        SolidHost.setConnected(mApp, ConnectivityManager.TYPE_MOBILE, false);
        SolidHost.setConnected(mApp, ConnectivityManager.TYPE_MOBILE, true);
        SolidHost.deliverServiceIntents(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackingInfo.count(TrackingInfo.class) == 0 && mCrashAnswers.size() == 1;
            }
        });
        JSONObject bulk = SolidHost.readJson(SolidHost.received("-crash.json").get(bulks));
        JSONArray crashes = bulk.getJSONArray("crashes");
        JSONArray objs = mCrashAnswers.get(0).getJSONArray("objs");
        assertEquals(2, objs.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(crashes.getJSONObject(i).getJSONObject("data").getString("uuid"),
                    objs.getJSONObject(i).getJSONObject("data").getString("uuid"));
        }
        // Reconnecting also refreshes the geolocation, so a new cached instance replaces the one
        // noted before.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GeolocationInfo.getCachedInstance() != null;
            }
        });
        assertNotSame(located, GeolocationInfo.getCachedInstance());
    }

    /**
     * Delivers pending service intents, waits for the file count to pass before, and returns the
     * file at index before.
     */
    private JSONObject nextCrash(final int before) throws Exception {
        SolidHost.deliverServiceIntents(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SolidHost.received("-crash.json").size() > before;
            }
        });
        return SolidHost.readJson(SolidHost.received("-crash.json").get(before));
    }

    /**
     * All waits in this class allow 20 seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        SolidHost.waitFor(20000, condition);
    }
}
