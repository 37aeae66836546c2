/*
 * Tests of the SDK's screen video. Frames are captured to PNG files while the app is in front;
 * capture pauses in the background and stops at a crash. Frames then become a GIF that is uploaded
 * and linked to the crash's id. Uploads that wait for the crash id or for wifi are kept until they
 * succeed, and expired or empty materials are cleared. start boots both simulated processes and
 * adds an observer that sorts the backend's answers into the video and crash lists. Most waits
 * poll while delivering the service intents the app has queued, because the background service
 * only does its work when those intents are handed to it.
 */
package io.peltadex.crash;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import io.peltadex.crash.entities.sugar.TrackingInfo;
import io.peltadex.crash.entities.sugar.VideoMaterial;
import io.peltadex.crash.example.ExampleActivity;
import io.peltadex.crash.example.SolidHost;
import io.peltadex.crash.network.TrackingInfoSender;
import io.peltadex.crash.utils.FileUtils;
import io.peltadex.crash.video.CapturedFileManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private static final String KEY = "video-key";

    private Application mApp;
    /**
     * Collections.synchronizedList guards each add from the observer and each read from the
     * polling test.
     */
    private final List<JSONObject> mVideoAnswers = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> mCrashAnswers = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Capture and material folders are located through external storage, so the shadow reports
        // it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        SolidHost.shutdown();
    }

    private void start(SolidConfiguration config) throws Exception {
        SolidHost.start(mApp, KEY, config);
        // The observer is on the main process's sender, so it sees only uploads started through
        // this client.
        TrackingInfoSender sender = TrackingInfoSender.getInstance(SolidClient.getInstance());
        sender.addObserver(new TrackingInfoSender.Observer() {
            @Override
            public void onSendSuccess(TrackingInfo info, JSONObject response) {
                (info.getType() == 1 ? mVideoAnswers : mCrashAnswers).add(response);
            }

            // Failures are ignored; the tests wait for a later success instead.
            @Override
            public void onSendFailure(TrackingInfo info, com.squareup.okhttp.Request request, IOException e) {
            }
        });
    }

    private static SolidConfiguration video() {
        SolidConfiguration config = new SolidConfiguration();
        config.useVideo = true;
        // The tests rely only on at least three frames appearing, not on this exact value.
        config.videoFrame = 5;
        return config;
    }

    @Test
    public void framesAreCapturedInFrontPausedInBackgroundAndStoppedByACrash() throws Exception {
        start(video());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The SDK sees a resumed activity only after its lifecycle thread has run, and capture
        // starts from that.
        SolidHost.idleLifecycle();
        final File captures = FileUtils.getCaptureDir(mApp, false);
        final CapturedFileManager manager = CapturedFileManager.getInstance(SolidClient.getInstance());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Captures are requested through service intents, so each poll must deliver them
                // before counting.
                SolidHost.deliverServiceIntents(mApp);
                return manager.getFiles() != null && manager.getFiles().size() >= 3;
            }
        });
        for (File held : manager.getFiles()) {
            assertEquals(captures, held.getParentFile());
            // Each tracked frame sits directly in the capture folder, is named capture_*.png and
            // exists on disk.
            assertTrue(held.getName(), held.getName().matches("capture_.*\\.png") && held.exists());
        }

        SolidClient.getInstance().onAppBecomeBackground();
        // In the background the number of files in the folder must not grow.
        assertStill(captures);

        SolidClient.getInstance().onAppBecomeForeground();
        // The count is taken on return to the foreground, so growth beyond it proves capture
        // resumed.
        final int paused = captures.list().length;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(mApp);
                return captures.list().length > paused;
            }
        });

        crash();
        // After the crash, capture stays stopped.
        assertStill(captures);
    }

    @Test
    public void aCrashGivesAGifWithOneFramePerCaptureLinkedToTheCrash() throws Exception {
        start(video());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        SolidHost.idleLifecycle();
        SolidHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This poll only counts files in the capture folder.
                return FileUtils.getCaptureDir(mApp, false).list().length >= 3;
            }
        });

        crash();
        int frames = 0;
        // deliverServiceIntents has already handed on every queued intent, so break only stops
        // counting at the crash push. The frames counted are the ones pushed ahead of it.
        for (Intent intent : SolidHost.deliverServiceIntents(mApp)) {
            if ("io.peltadex.crash.action_push_crash".equals(intent.getAction())) {
                break;
            }
            if ("io.peltadex.crash.action_push_captured_file".equals(intent.getAction())) {
                frames++;
            }
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(mApp);
                // Delivering keeps going until the backend has answered a video upload.
                return !mVideoAnswers.isEmpty();
            }
        });
        assertTrue(frames >= 3);
        // received sorts by the numeric prefix of the name, so the last entry is the newest GIF.
        File gif = SolidHost.received("-video.gif").get(SolidHost.received("-video.gif").size() - 1);
        // Element 0 of gifFrames is the frame count. It must equal the number of capture pushes
        // counted before the crash push.
        assertEquals(frames, gifFrames(gif)[0]);
        // Element 1 is the width of the first frame.
        assertEquals(120, gifFrames(gif)[1]);
        String crashId = mCrashAnswers.get(0).getJSONObject("obj").getString("id");
        // The video's crash field holds the id that the backend gave the crash.
        assertEquals(crashId, mVideoAnswers.get(0).getJSONObject("obj").getString("crash"));
        assertEquals(0, VideoMaterial.count(VideoMaterial.class));
        // Once the upload succeeds, the material's database row and its folder are both removed.
        assertEquals(0, FileUtils.getVideoMaterialDir(mApp, false).list().length);
    }

    @Test
    public void crashVideoWaitsForTheCrashIdAndPlaceholderIsTheOneFrame() throws Exception {
        start(new SolidConfiguration());
        // Video is off and the backend cannot be reached, so the crash upload fails and the video
        // must wait.
        SolidHost.setBackendReachable(false);
        crash();
        SolidHost.deliverServiceIntents(mApp);
        final List<VideoMaterial> materials = VideoMaterial.listAll(VideoMaterial.class);
        // A crash records one VideoMaterial even though video is off.
        assertEquals(1, materials.size());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(mApp);
                // Polls until the GIF exists in that material's folder.
                return VideoMaterial.hasVideoFile(mApp, materials.get(0).getId(), "video.gif");
            }
        });
        SolidHost.deliverServiceIntents(mApp);
        assertEquals(1, VideoMaterial.count(VideoMaterial.class));
        // While unreachable, one material and one pending TrackingInfo remain.
        assertEquals(1, TrackingInfo.count(TrackingInfo.class));

        // Passing null skips the check on the material folder.
        reconnectUntilVideoSent(null);
        File gif = SolidHost.received("-video.gif").get(SolidHost.received("-video.gif").size() - 1);
        // With no captured frames, the GIF that is sent has exactly one frame.
        assertEquals(1, gifFrames(gif)[0]);
        // The crash id exists only after the crash upload, so the video's link to it shows the
        // video was sent after the crash upload.
        assertEquals(mCrashAnswers.get(0).getJSONObject("obj").getString("id"),
                mVideoAnswers.get(0).getJSONObject("obj").getString("crash"));
    }

    @Test
    public void wifiOnlyVideoWaitsForWifiAndAFailedUploadIsKept() throws Exception {
        SolidConfiguration config = video();
        config.uploadVideoOnlyWifi = true;
        start(config);
        // Going to the background leads, once intents are delivered, to exactly one pending
        // TrackingInfo.
        SolidClient.getInstance().onAppBecomeBackground();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(mApp);
                return TrackingInfo.count(TrackingInfo.class) == 1;
            }
        });
        final File materialDir = FileUtils.getVideoMaterialDir(mApp, false).listFiles()[0];
        Thread.sleep(500);
        // With no wifi connected, no video upload is answered.
        assertTrue(mVideoAnswers.isEmpty());

        SolidHost.setBackendReachable(false);
        // Wifi connects while the backend is unreachable, so the upload that this triggers fails.
        SolidHost.setConnected(mApp, ConnectivityManager.TYPE_WIFI, true);
        SolidHost.deliverServiceIntents(mApp);
        Thread.sleep(1000);
        assertEquals(1, TrackingInfo.count(TrackingInfo.class));
        // The failed upload keeps both the TrackingInfo and the GIF on disk.
        assertTrue(new File(materialDir, "video.gif").exists());

        // Succeeds only once the kept material's folder has been deleted after its upload.
        reconnectUntilVideoSent(materialDir);
    }

    @Test
    public void listLiveClearsExpiredAndEmptyMaterials() throws Exception {
        start(new SolidConfiguration());
        // A creation time two days old, formatted as the SDK stores it.
        String twoDaysAgo = new SimpleDateFormat(SolidConstants.TIME_FORMAT).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        VideoMaterial expired = VideoMaterial.create(mApp, "u", twoDaysAgo, null, "video.gif");
        // The empty material is never given a video.gif file.
        VideoMaterial empty = VideoMaterial.create(mApp, "u", null, null, "video.gif");
        VideoMaterial live = VideoMaterial.create(mApp, "u", null, null, "video.gif");
        for (VideoMaterial material : new VideoMaterial[]{expired, live}) {
            assertTrue(new File(VideoMaterial.getExternalStorage(mApp, material.getId()), "video.gif").createNewFile());
        }

        // listLive returns only the live material and deletes the folders of the expired and empty
        // ones.
        List<VideoMaterial> alive = VideoMaterial.listLive(mApp);

        assertEquals(1, alive.size());
        assertEquals(live.getId(), alive.get(0).getId());
        assertFalse(VideoMaterial.getExternalStorage(mApp, expired.getId()).exists());
        assertFalse(VideoMaterial.getExternalStorage(mApp, empty.getId()).exists());
    }

    /**
     * Once the failed uploads are answered, puts the backend back, flushes as a reconnect does,
     * and waits until a video was accepted, nothing is left to upload and the given material
     * directory is gone.
     */
    private void reconnectUntilVideoSent(final File materialDir) throws Exception {
        // Waiting first means the flush that follows skips no upload as still in flight.
        SolidHost.awaitUploads(TrackingInfoSender.getInstance(SolidClient.getInstance()));
        SolidHost.setBackendReachable(true);
        SolidBackgroundService.remoteFlushAll(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SolidHost.deliverServiceIntents(mApp);
                // Done only when a video was accepted, nothing remains queued, and the folder is
                // gone if one was given.
                return !mVideoAnswers.isEmpty() && TrackingInfo.count(TrackingInfo.class) == 0
                        && (materialDir == null || !materialDir.exists());
            }
        });
    }

    private void crash() throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Thrown on its own thread so that the default handler, the client after init,
                // handles it.
                throw new IllegalStateException("video crash");
            }
        });
        worker.start();
        // The uncaught handler runs on the dying thread before it ends, so join returns after the
        // handler has finished.
        worker.join();
    }

    private void assertStill(final File captures) throws Exception {
        // The first pause and delivery let work already in progress land before the baseline count
        // is taken.
        Thread.sleep(600);
        SolidHost.deliverServiceIntents(mApp);
        int count = captures.list().length;
        Thread.sleep(1000);
        SolidHost.deliverServiceIntents(mApp);
        // An equal count after a further second means no frame was written in that window.
        assertEquals(count, captures.list().length);
    }

    /**
     * Frame count and width of a GIF, read back with the JDK's reader.
     */
    private static int[] gifFrames(File gif) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) reads through the whole stream to count the frames.
            return new int[]{reader.getNumImages(true), reader.getWidth(0)};
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        SolidHost.waitFor(30000, condition);
    }
}
