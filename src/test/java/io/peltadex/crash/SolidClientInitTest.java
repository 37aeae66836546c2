/*
 * Robolectric tests of how SolidClient.init sets itself up and what it refuses. A successful init
 * makes the client the default uncaught-exception handler and starts the background service. It
 * also tracks activities on its own lifecycle thread, and destroy hands the earlier handler back.
 * setUp lists the app's processes with this one as the main process, and tearDown resets every SDK
 * singleton, so each test begins with no client.
 */
package io.peltadex.crash;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import io.peltadex.crash.example.ExampleActivity;
import io.peltadex.crash.example.SolidHost;
import io.peltadex.crash.exceptions.SolidRuntimeException;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SolidClientInitTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Installed before init so that destroy can be checked to restore this exact handler.
        SolidHost.installAndroidHandler();
        // Sets this process's pid to the main process's, which isMainProcess depends on.
        SolidHost.listProcesses(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the client and its singletons; without this, a later init would hit the client
        // left over from an earlier test.
        SolidHost.shutdown();
    }

    @Test
    public void initHandlesCrashesTracksActivitiesAndAsksForFlush() throws Exception {
        SolidClient.init(mApp, "key-1");

        SolidClient client = SolidClient.getInstance();
        // The client itself replaces the handler installed in setUp.
        assertSame(client, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(SolidClient.isMainProcess());

        // The first service intent that init starts targets SolidBackgroundService and has no
        // action.
        Intent flush = shadowOf(mApp).getNextStartedService();
        assertEquals(SolidBackgroundService.class.getName(), flush.getComponent().getClassName());
        assertNull(flush.getAction());

        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Activity callbacks reach the stack on the SDK's lifecycle thread, so that looper must be
        // idled before the stack is read.
        SolidHost.idleLifecycle();
        JSONArray stack = ((io.peltadex.crash.environments.ActivityStackInfo)
                ReflectionHelpers.getField(client, "mActivityStackInfo")).toJSONArray();
        // Entry 0 is the one activity, recorded in the resumed state after setup has run through
        // create, start and resume.
        assertEquals(ExampleActivity.class.getName(), stack.getJSONObject(0).getString("name"));
        assertEquals("resumed", stack.getJSONObject(0).getString("state"));

        SolidClient.destroy();
        // destroy puts back the handler that was current before init.
        assertSame(SolidHost.androidHandler(), Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(SolidClient.isInitialized());

        SolidClient.init(mApp, "key-1");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        SolidHost.idleLifecycle();
        stack = ((io.peltadex.crash.environments.ActivityStackInfo)
                ReflectionHelpers.getField(SolidClient.getInstance(), "mActivityStackInfo")).toJSONArray();
        // A single entry shows that the new client starts an empty stack rather than keeping the
        // one from before destroy.
        assertEquals(1, stack.length());
    }

    @Test
    public void initReadsTheKeyFromManifestMetaData() {
        // The key goes into the manifest meta-data under the name given by the string resource.
        ApplicationInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString(mApp.getString(R.string.solid_api_key_name), "meta-key");

        SolidClient.init(mApp);
        // A second init from the same meta-data is not rejected.
        SolidClient.init(mApp);

        assertEquals("meta-key", SolidClient.getInstance().getApiKey());
    }

    @Test
    public void serviceStartedWithoutAClientIgnoresItsIntents() {
        SolidBackgroundService service = Robolectric.buildService(SolidBackgroundService.class).create().get();
        // With no client, the service does not ask to be restarted.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void initRejectsMissingKeysOtherContextsAndASecondKey() {
        try {
            // Sending before init throws.
            SolidClient.sendCustomException(new RuntimeException("early"));
            fail("sent before init");
        } catch (SolidRuntimeException expected) {
        }
        // Both a null key and an empty key are rejected.
        for (String key : new String[]{null, ""}) {
            try {
                SolidClient.init(mApp, key);
                fail("no key accepted");
            } catch (SolidRuntimeException expected) {
            }
        }
        try {
            // A ContextWrapper is rejected even though it wraps the Application.
            SolidClient.init(new ContextWrapper(mApp), "key-1");
            fail("a plain ContextWrapper accepted");
        } catch (SolidRuntimeException expected) {
        }
        // The failed calls leave no client behind.
        assertTrue(!SolidClient.isInitialized());

        SolidClient.init(mApp, "key-1");
        // Repeating the same key is accepted.
        SolidClient.init(mApp, "key-1");
        try {
            SolidClient.init(mApp, "key-2");
            fail("a second key accepted");
        } catch (SolidRuntimeException expected) {
        }
        // The rejected second key does not replace the first.
        assertEquals("key-1", SolidClient.getInstance().getApiKey());
    }
}
