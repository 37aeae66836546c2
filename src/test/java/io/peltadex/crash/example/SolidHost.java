package io.peltadex.crash.example;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import io.peltadex.crash.SolidBackgroundService;
import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConfiguration;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.network.TrackingInfoSender;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part Android and the backend play for an app that uses the SDK, under Robolectric: the
 * process's default crash handler, the two processes of the app, the background service that
 * Android would run and the stand-in backend (stubs/SolidServer.java).
 */
public class SolidHost {

    public static final int MAIN_PID = 4000;
    public static final int BACKGROUND_PID = 4001;

    /**
     * What the stand-in for Android's own crash handler received; it ends no process.
     */
    public static final List<Throwable> sEndedByAndroid = Collections.synchronizedList(new ArrayList<Throwable>());

    private static final Thread.UncaughtExceptionHandler sAndroidHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            sEndedByAndroid.add(throwable);
        }
    };

    private static File sBackendDir;
    private static String sBackendPort;
    private static SolidClient sBackgroundClient;
    private static SolidBackgroundService sService;

    public static void installAndroidHandler() {
        Thread.setDefaultUncaughtExceptionHandler(sAndroidHandler);
    }

    public static Thread.UncaughtExceptionHandler androidHandler() {
        return sAndroidHandler;
    }

    /**
     * Points the SDK at the backend named by the system property solid.api.port, or starts the
     * stand-in on a free port. Returns the folder where the stand-in writes what it receives.
     */
    public static synchronized File startBackend() throws Exception {
        if (sBackendDir != null) {
            return sBackendDir;
        }
        String port = System.getProperty("solid.api.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            sBackendDir = Files.createTempDirectory("solid-backend").toFile();
            final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/SolidServer.java", port, sBackendDir.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(sBackendDir, "server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    server.destroy();
                }
            });
        } else {
            sBackendDir = new File(System.getProperty("solid.backend.dir"));
        }
        System.setProperty("solid.api.protocol", "http");
        System.setProperty("solid.api.host", "127.0.0.1");
        System.setProperty("solid.api.port", port);
        System.setProperty("solid.geolocation.url", "http://127.0.0.1:" + port + "/json/");
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                break;
            } catch (IOException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        return sBackendDir;
    }

    /**
     * What the backend stored, in its order: files whose names end with the given kind.
     */
    public static List<File> received(final String suffix) {
        File[] files = sBackendDir.listFiles();
        List<File> found = new ArrayList<>();
        for (File file : files) {
            if (file.getName().endsWith(suffix)) {
                found.add(file);
            }
        }
        Collections.sort(found, new java.util.Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Integer.parseInt(lhs.getName().split("-")[0]) - Integer.parseInt(rhs.getName().split("-")[0]);
            }
        });
        return found;
    }

    /**
     * Takes the backend off the network, as when the device can't reach it, or puts it back.
     */
    public static synchronized void setBackendReachable(boolean reachable) throws IOException {
        if (reachable) {
            System.setProperty("solid.api.port", sBackendPort);
            return;
        }
        sBackendPort = System.getProperty("solid.api.port");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("solid.api.port", String.valueOf(closed.getLocalPort()));
        }
    }

    public static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /**
     * The app's two processes, the main one first, and this process as the main one.
     */
    public static void listProcesses(Application app) {
        ActivityManager.RunningAppProcessInfo main =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), MAIN_PID, null);
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":solidBackgroundService", BACKGROUND_PID, null);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(main, background));
        ShadowProcess.setPid(MAIN_PID);
    }

    /**
     * Starts the app as Android would, against the backend: its main process, where the app
     * initialises the SDK, then the background service's process.
     */
    public static void start(Application app, String apiKey, SolidConfiguration config) throws Exception {
        installAndroidHandler();
        startBackend();
        listProcesses(app);
        SolidClient.init(app, apiKey, config);
        startBackgroundProcess(app, apiKey, config);
    }

    /**
     * Stands for the service's process starting: its SolidClient is built as init builds it there,
     * with that process's own crash handler, which this single process does not keep.
     */
    public static void startBackgroundProcess(Application app, String apiKey, SolidConfiguration config) {
        Thread.UncaughtExceptionHandler mainHandler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowProcess.setPid(BACKGROUND_PID);
        sBackgroundClient = new SolidClient(app, apiKey, config);
        ShadowProcess.setPid(MAIN_PID);
        Thread.setDefaultUncaughtExceptionHandler(mainHandler);
    }

    /**
     * Runs what the app asked of its background service: creates it once and hands it each
     * started intent, then runs the main thread's pending work. Returns the intents handed on.
     */
    public static List<Intent> deliverServiceIntents(Application app) {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (sService == null) {
                sService = Robolectric.buildService(SolidBackgroundService.class).create().get();
            }
            sService.onStartCommand(intent, 0, delivered.size() + 1);
            delivered.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /**
     * Connects or disconnects the network of the given type, and tells the app as Android does
     * with its connectivity broadcast.
     */
    public static void setConnected(Application app, int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(network).getType() == type) {
                shadowOf(cm).addNetwork(network, info);
            }
        }
        if (connected || cm.getActiveNetworkInfo().getType() == type) {
            shadowOf(cm).setActiveNetworkInfo(info);
        }
        new ConnectivityChangeNotifier.Receiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Waits until the SDK's lifecycle thread has handled every activity callback so far.
     */
    public static void idleLifecycle() {
        HandlerThread thread = ReflectionHelpers.getField(SolidClient.getInstance(), "mActivityLifecycleThread");
        shadowOf(thread.getLooper()).idle();
    }

    /**
     * Waits on the main thread as an app's main thread does: its pending work still runs.
     */
    public static void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the sender has heard back on every upload it started, so that a flush after
     * this one skips nothing as still in flight.
     */
    public static void awaitUploads(TrackingInfoSender sender) throws InterruptedException {
        Set<Long> uploading = ReflectionHelpers.getField(sender, "mOnTheFlyTrackingInfoIds");
        for (int tries = 0; tries < 400; tries++) {
            synchronized (sender) {
                if (uploading.isEmpty()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Ends both processes' SDK and forgets every singleton, as a new app process would start.
     */
    public static void shutdown() throws InterruptedException {
        if (sService != null) {
            Thread generator = ReflectionHelpers.getField(ReflectionHelpers.getField(sService, "mVideoGenerator"), "mThread");
            sService.onDestroy();
            if (generator != null) {
                generator.join(20000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            awaitUploads(ReflectionHelpers.<TrackingInfoSender>getField(sService, "mInfoSender"));
            sService = null;
        }
        if (sBackgroundClient != null) {
            ShadowProcess.setPid(BACKGROUND_PID);
            sBackgroundClient.terminate();
            ShadowProcess.setPid(MAIN_PID);
            sBackgroundClient = null;
        }
        SolidClient.destroy();
        installAndroidHandler();
        for (String name : new String[]{"SolidClient", "utils.AsyncActivityLifecycleTracker",
                "network.TrackingInfoSender", "environments.ConnectivityChangeNotifier",
                "video.CapturedFileManager", "utils.BackgroundTracker"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SolidHost.class.getClassLoader(),
                    "io.peltadex.crash." + name), "sInstance", null);
        }
        ReflectionHelpers.setStaticField(SolidClient.class, "sUserInfo", null);
        ReflectionHelpers.setStaticField(io.peltadex.crash.environments.GeolocationInfo.class, "sCached", null);
        sEndedByAndroid.clear();
    }
}
