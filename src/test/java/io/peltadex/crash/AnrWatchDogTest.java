/*
 * Checks the ANR watchdog with a 3000 timeout: while the only activity is paused the watchdog runs
 * but is paused, so a 4000 ms sleep reports nothing. Once resumed, the same sleep must end the app
 * with one AnrException, stop the watchdog and produce a crash report naming the main thread.
 */
package io.peltadex.crash;

import android.app.Application;
import android.os.Looper;

import io.peltadex.crash.example.ExampleActivity;
import io.peltadex.crash.example.SolidHost;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnrWatchDogTest {

    @After
    public void tearDown() throws Exception {
        SolidHost.shutdown();
    }

    @Test
    public void blockedMainThreadGivesOneAnrReportUnlessPaused() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SolidConfiguration config = new SolidConfiguration();
        config.useAnr = true;
        config.anrTimeout = 3000;
        SolidHost.start(app, "anr-key", config);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        controller.pause();
        SolidHost.idleLifecycle();
        assertTrue(AnrWatchDog.isRunning());
        assertTrue(AnrWatchDog.isPaused());
        // The test itself runs on the main looper thread, so this sleep blocks it past the 3000
        // timeout.
        Thread.sleep(4000);
        assertTrue(SolidHost.sEndedByAndroid.isEmpty());

        controller.resume();
        SolidHost.idleLifecycle();
        assertFalse(AnrWatchDog.isPaused());
        int before = SolidHost.received("-crash.json").size();
        // The report's stack trace must contain this test method, which confirms that the sleeping
        // thread is the one watched.
        Thread.sleep(4000);
        assertEquals(1, SolidHost.sEndedByAndroid.size());
        assertTrue(SolidHost.sEndedByAndroid.get(0) instanceof AnrWatchDog.AnrException);
        // After one report the watchdog is no longer running, so only one ending is recorded.
        assertFalse(AnrWatchDog.isRunning());

        // Service intents are delivered by hand in this environment, and the new crash file is the
        // one at index before.
        SolidHost.deliverServiceIntents(app);
        final int crashes = before;
        SolidHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SolidHost.received("-crash.json").size() > crashes;
            }
        });
        JSONObject error = SolidHost.readJson(SolidHost.received("-crash.json").get(before)).getJSONObject("data").getJSONArray("error").getJSONObject(0);
        assertEquals(AnrWatchDog.AnrException.class.getName(), error.getString("class_name"));
        assertEquals(Looper.getMainLooper().getThread().getName(), error.getString("name"));
        assertTrue(error.getJSONArray("stacktrace").toString().contains("blockedMainThreadGivesOneAnrReportUnlessPaused"));
    }
}
