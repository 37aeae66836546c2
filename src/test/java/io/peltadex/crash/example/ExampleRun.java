/*
 * Runs the example app end to end under Robolectric and prints what reached the backend. The
 * backend is started once for the class, and each run first records how many crash, packet and
 * video files and how many log lines already exist. Only what the run adds is then printed. The
 * run drives a user, a Volley request, a custom exception and a crash. It keeps delivering service
 * intents until uploads drain and the expected videos arrive.
 */
package io.peltadex.crash.example;

import android.app.Application;
import android.os.Environment;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidUserInfo;
import io.peltadex.crash.entities.sugar.TrackingInfo;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the example app as Android would, against the stand-in backend, and prints what the
 * backend answered: a user is set, the app makes a Volley request, a custom exception is sent,
 * then a thread crashes; the screen video recorded until each report follows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @BeforeClass
    public static void startHost() throws Exception {
        // Crashes that reach Android's handler are collected in sEndedByAndroid, which the run
        // prints after the crash.
        SolidHost.installAndroidHandler();
        // Sets the backend's address as system properties; later calls to startBackend return the
        // same folder without starting anything.
        SolidHost.startBackend();
    }

    @After
    public void stopHost() throws Exception {
        SolidHost.shutdown();
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SolidHost.listProcesses(app);
        // Builds the background process's client with the same key and configuration that
        // ExampleApp passes to init.
        SolidHost.startBackgroundProcess(app, ExampleApp.API_KEY, ExampleApp.configuration());
        File log = new File(SolidHost.startBackend(), "server.log");
        int logLines = Files.readAllLines(log.toPath()).size();
        int crashes = SolidHost.received("-crash.json").size();
        int packets = SolidHost.received("-httppacket.json").size();
        // Baselines, so the output below covers only files stored during this run.
        final int videos = SolidHost.received("-video.gif").size();

        Robolectric.buildActivity(ExampleActivity.class).setup();
        SolidHost.idleLifecycle();

        SolidClient.setUser(new SolidUserInfo("example-user"));
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        ((ExampleApp) app).getRequestQueue().add(new StringRequest(System.getProperty("solid.geolocation.url"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        answers.add(response);
                    }
                }, null));
        SolidHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling also idles the main looper, which lets Volley deliver the response.
                return answers.size() == 1;
            }
        });
        SolidClient.sendCustomException(new IllegalArgumentException("handled in the example"),
                new JSONObject().put("screen", "example"));
        // Delivers the service intents, then waits until no TrackingInfo is pending, meaning every
        // report has been sent.
        waitForUploads(app);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("the example crashes");
            }
        }, "example-worker");
        worker.start();
        // join returns only after the uncaught handler has run on the worker.
        worker.join();
        System.out.println("Android's handler got: " + SolidHost.sEndedByAndroid);
        waitForUploads(app);
        SolidHost.waitFor(30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(app);
                // Needs at least two new GIFs, one for the custom exception and one for the crash,
                // and nothing left to upload.
                return SolidHost.received("-video.gif").size() >= videos + 2 && TrackingInfo.count(TrackingInfo.class) == 0;
            }
        });

        List<File> received = SolidHost.received("-crash.json");
        // subList from the baseline keeps only crashes stored in this run.
        for (File crash : received.subList(crashes, received.size())) {
            JSONObject data = SolidHost.readJson(crash).getJSONObject("data");
            StringBuilder types = new StringBuilder();
            for (int i = 0; i < data.getJSONArray("action_logs").length(); i++) {
                // Lists the type of each action log recorded with the crash.
                types.append(' ').append(data.getJSONArray("action_logs").getJSONObject(i).getString("type"));
            }
            // Prints the class of the first error in the report.
            System.out.println("Crash " + crash.getName() + ": " + data.getJSONArray("error").getJSONObject(0).getString("class_name")
                    + ", action logs:" + types);
        }

        received = SolidHost.received("-httppacket.json");
        for (File packet : received.subList(packets, received.size())) {
            // Only the first packet of each upload is printed.
            JSONObject data = SolidHost.readJson(packet).getJSONArray("packets").getJSONObject(0).getJSONObject("data");
            System.out.println("HTTP packet " + packet.getName() + ": " + data.getString("http_method") + " "
                    + data.getString("url") + " -> " + data.getInt("response_code") + " " + data.getString("response_body"));
        }

        System.out.println("The backend answered:");
        List<String> lines = Files.readAllLines(log.toPath());
        // Prints only the log lines the backend added during this run.
        for (String line : lines.subList(logLines, lines.size())) {
            System.out.println("  " + line);
        }
    }

    private static void waitForUploads(Application app) throws Exception {
        SolidHost.deliverServiceIntents(app);
        SolidHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls without delivering again; uploads that are already queued finish on their
                // own.
                return TrackingInfo.count(TrackingInfo.class) == 0;
            }
        });
    }
}
