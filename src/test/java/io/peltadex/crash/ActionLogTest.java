/*
 * Robolectric tests that start the SDK through SolidHost with a short action-log watch interval
 * and reach its action log manager by reflection. They then drive activity lifecycles,
 * connectivity, screen orientation, memory figures and input events, and check which typed entries
 * appear. Every check goes through logs(), which filters the shared log by type and turns each
 * match into JSON, so assertions read field paths such as data.activities.prev. tearDown shuts the
 * host down after each test, so no log entries or registered state carry over into the next test.
 */
package io.peltadex.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.peltadex.crash.actionlog.ActionLog;
import io.peltadex.crash.actionlog.ActionLogManager;
import io.peltadex.crash.example.ExampleActivity;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.example.SolidHost;
import io.peltadex.crash.utils.AsyncActivityLifecycleTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionLogTest {

    private Application mApp;
    private ActionLogManager mLogs;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SolidConfiguration config = new SolidConfiguration();
        // Kept short so that changes found by polling show up within the sleeps and five-second
        // waits used below.
        config.actionLogWatchInterval = 200;
        SolidHost.start(mApp, "action-log-key", config);
        // The manager is read from SolidClient's private field, so a rename of that field breaks
        // every test in this class.
        mLogs = ReflectionHelpers.getField(SolidClient.getInstance(), "mActionLogManager");
    }

    @After
    public void tearDown() throws Exception {
        SolidHost.shutdown();
    }

    @Test
    public void eachLifecycleStepOfAnActivityIsLogged() throws Exception {
        // setup() runs create, start and resume, and the next line adds pause, stop and destroy:
        // six steps, hence six ACTIVITY_DIFF entries.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        controller.pause().stop().destroy();
        // The log is read only after the host has idled the lifecycle, so that every callback has
        // been handled before counting.
        SolidHost.idleLifecycle();

        List<JSONObject> diffs = logs(ActionLog.Type.ACTIVITY_DIFF);
        assertEquals(6, diffs.size());
        // The sixth diff comes from destroy: before it the activity was listed as stopped, after
        // it the current list is empty.
        JSONObject last = diffs.get(5).getJSONObject("data").getJSONObject("activities");
        assertEquals("stopped", last.getJSONArray("prev").getJSONObject(0).getString("state"));
        assertEquals(0, last.getJSONArray("curr").length());
    }

    @Test
    public void aFreshActivityReachesObserversWithoutSavedState() {
        // Collects the Bundle each onActivityCreated call receives; a freshly built activity has
        // no saved state, so the one entry must be null.
        final List<Bundle> created = new ArrayList<>();
        AsyncActivityLifecycleTracker.getInstance(mApp).addObserver(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { created.add(state); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        }, new Handler(Looper.getMainLooper()));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        assertNull(created.get(0));
    }

    @Test
    public void networkAndDeviceChangesAreLoggedButNotFreeRamAlone() throws Exception {
        // Dropping mobile connectivity must give exactly one NETWORK_DIFF whose connected field
        // goes from true to false.
        SolidHost.setConnected(mApp, ConnectivityManager.TYPE_MOBILE, false);
        List<JSONObject> network = logs(ActionLog.Type.NETWORK_DIFF);
        assertEquals(1, network.size());
        JSONObject connected = network.get(0).getJSONObject("data").getJSONObject("connected");
        assertTrue(connected.getBoolean("prev"));
        assertFalse(connected.getBoolean("curr"));

        // Only available memory changes here; after a 700 ms sleep, several watch intervals, there
        // must still be no ENVIRONMENT_DIFF.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 12345;
        shadowOf((ActivityManager) mApp.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Thread.sleep(700);
        assertEquals(0, logs(ActionLog.Type.ENVIRONMENT_DIFF).size());

        // Rotating to landscape is a change that must be logged; waitFor polls because the watcher
        // finds it on its next pass.
        RuntimeEnvironment.setQualifiers("+land");
        SolidHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return logs(ActionLog.Type.ENVIRONMENT_DIFF).size() == 1;
            }
        });
        JSONObject orientation = logs(ActionLog.Type.ENVIRONMENT_DIFF).get(0).getJSONObject("data").getJSONObject("orientation");
        assertEquals("landscape", orientation.getString("curr"));

        // Reconnects, then removes every network and calls the receiver directly; the notifier
        // must report disconnected, so it rereads the state on each broadcast.
        SolidHost.setConnected(mApp, ConnectivityManager.TYPE_MOBILE, true);
        shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        new ConnectivityChangeNotifier.Receiver().onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(ConnectivityChangeNotifier.getInstance(mApp).isConnected());
    }

    @Test
    public void tapsAndKeysAreCollectedOnlyWhileTheActivityIsInFront() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity activity = controller.get();
        SolidHost.idleLifecycle();
        // While the activity is resumed its window callback is replaced by a wrapper, which is how
        // taps and keys are seen.
        assertNotSame(activity, activity.getWindow().getCallback());

        // A down/up touch pair and a down/up key pair count as one action each, so two USER_ACTION
        // entries: a tap at x 10 naming the activity, then key code A.
        tapAndPress(activity);
        List<JSONObject> actions = logs(ActionLog.Type.USER_ACTION);
        assertEquals(2, actions.size());
        JSONObject tap = actions.get(0).getJSONObject("data");
        assertEquals("tap", tap.getString("action"));
        assertEquals(10, tap.getDouble("x"), 0.01);
        assertEquals(ExampleActivity.class.getName(), tap.getString("activity"));
        assertEquals(KeyEvent.KEYCODE_A, actions.get(1).getJSONObject("data").getInt("key_code"));

        // Pausing must hand the window callback back to the activity itself, after which the same
        // input adds no entries and the count stays at two.
        controller.pause();
        SolidHost.idleLifecycle();
        assertSame(activity, activity.getWindow().getCallback());
        tapAndPress(activity);
        assertEquals(2, logs(ActionLog.Type.USER_ACTION).size());
    }

    @Test
    public void backgroundAndForegroundAreLoggedAndOldLogsExpire() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Drains, without checking them, the service intents started so far, so that
        // lastServiceAction later sees only new ones.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // the flush asked for by init
        }
        // A 500 ms trip to the background followed by resume must log no APP_DIFF.
        controller.pause();
        SolidHost.idleLifecycle();
        Thread.sleep(500);
        controller.resume();
        SolidHost.idleLifecycle();
        assertEquals(0, logs(ActionLog.Type.APP_DIFF).size());

        // A lasting pause must log one APP_DIFF with background as current state and start a
        // service with the background action.
        controller.pause();
        SolidHost.idleLifecycle();
        SolidHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return logs(ActionLog.Type.APP_DIFF).size() == 1;
            }
        });
        assertEquals("background", logs(ActionLog.Type.APP_DIFF).get(0).getJSONObject("data").getJSONObject("app_state").getString("curr"));
        assertEquals("io.peltadex.crash.action_background", lastServiceAction());

        // Returning logs foreground at once (no wait is needed) and starts a service with the
        // foreground action.
        controller.resume();
        SolidHost.idleLifecycle();
        assertEquals("foreground", logs(ActionLog.Type.APP_DIFF).get(1).getJSONObject("data").getJSONObject("app_state").getString("curr"));
        assertEquals("io.peltadex.crash.action_foreground", lastServiceAction());

        // Entries backdated by 31 and 20 seconds; getLogs must still come back in time order,
        // checked pairwise as never earlier than the entry before.
        mLogs.push(new ActionLog(ActionLog.Type.APP_DIFF, new Date(System.currentTimeMillis() - 31000), new JSONObject()));
        mLogs.push(new ActionLog(ActionLog.Type.APP_DIFF, new Date(System.currentTimeMillis() - 20000), new JSONObject()));
        List<ActionLog> all = mLogs.getLogs();
        for (int i = 1; i < all.size(); i++) {
            assertFalse(all.get(i).getTime().before(all.get(i - 1).getTime()));
        }
        // Exactly one entry is expected to expire, so the test assumes an age limit between 20 and
        // 31 seconds.
        final int live = all.size() - 1;
        SolidHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLogs.getLogs().size() == live;
            }
        });
    }

    /**
     * Pops every started service intent and returns the action of the last one, or null when none
     * was started.
     */
    private String lastServiceAction() {
        String action = null;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            action = intent.getAction();
        }
        return action;
    }

    /**
     * Touch down and up at the same instant at (10, 20), then key A down and up, all sent through
     * the decor view as real input would be.
     */
    private static void tapAndPress(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    }

    /**
     * Entries keep the manager's order, and each is converted with toJSONObject so tests read the
     * same field names.
     */
    private List<JSONObject> logs(ActionLog.Type type) {
        List<JSONObject> found = new ArrayList<>();
        for (ActionLog log : mLogs.getLogs()) {
            if (log.getType() == type) {
                found.add(log.toJSONObject());
            }
        }
        return found;
    }
}
