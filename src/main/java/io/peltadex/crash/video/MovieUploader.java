/*
 * Keeps captured photos as per-report material folders, turns each folder into a GIF and uploads
 * it in the background. createMovieMaterials copies the current captured frames into a folder
 * named by the report UUID, and setReportId then writes a report_id file that marks the folder as
 * ready to send. start() launches an UploadThread that scans every marked folder once and queues
 * the ones that already hold a GIF. A helper job encodes the rest and pushes them onto the same
 * queue. The queue's monitor is the shared wake-up point for that job, the connectivity callbacks
 * and the uploader, which deletes a folder once its upload succeeds.
 */
package io.peltadex.crash.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.util.Log;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.exceptions.SolidException;
import io.peltadex.crash.network.HttpURLConnectionFactory;
import io.peltadex.crash.network.MultipartUtility;
import io.peltadex.crash.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieUploader implements ConnectivityChangeNotifier.SimpleObserver {
    private static final String TAG = MovieUploader.class.getSimpleName();
    /**
     * Compile-time switch; while true, every Log.d status line guarded by it is emitted.
     */
    private static final boolean VERBOSE = true;

    /**
     * Volatile so the unlocked read in getInstance sees either null or a fully built instance.
     */
    private static volatile MovieUploader sInstance;

    private SolidClient mClient;
    private ConnectivityChangeNotifier mConnectivityNotifier;

    /**
     * True only while createMovieMaterials is copying frames; its monitor is notified each time
     * the flag falls back to false.
     */
    public static AtomicBoolean isCopying = new AtomicBoolean(false);

    /**
     * Double-checked locking: only the first successful call builds the instance, so the client
     * passed on any later call is ignored.
     */
    public static MovieUploader getInstance(SolidClient c) {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (MovieUploader.class) {
            if (sInstance == null) {
                sInstance = new MovieUploader(c);
            }
            return sInstance;
        }
    }

    /**
     * Returns false if the storage root, the capture folder or any captured frame is missing, or
     * if a copy fails; true means every frame was copied.
     */
    public static boolean createMovieMaterials(SolidClient c, String reportUUID) {
        File solidDir = FileUtils.getSolidDir(c.getApplication(), true);

        if (solidDir == null) {
            return false;
        }

        File capture = new File(solidDir, SolidConstants.CAPTURED_PHOTO_DIR_NAME);

        if (!capture.exists()) {
            return false;
        }

        try {
            List<File> imageFiles = Recorder.getCapturedFiles();

            if (imageFiles == null || imageFiles.size() == 0) {
                return false;
            }

            // Set only after the early returns, so those paths never leave the flag raised.
            isCopying.set(true);

            File videoRoot = new File(solidDir, SolidConstants.VIDEO_MATERIAL_DIR_NAME);

            if (!videoRoot.exists()) {
                videoRoot.mkdir();
            }

            File videoDir = new File(videoRoot, reportUUID);

            // A folder left by an earlier call for the same UUID is emptied, so it ends up holding
            // only this call's frames.
            if (videoDir.exists()) {
                File[] files = videoDir.listFiles();

                for (File item : files) {
                    item.delete();
                }
            } else {
                videoDir.mkdir();
            }

            for (File src : imageFiles) {
                File dest = new File(videoDir, src.getName());
                FileUtils.copy(src, dest);
            }

            // Cleared before the notify so a woken waiter that checks the flag sees false.
            isCopying.set(false);
            synchronized (isCopying) {
                isCopying.notify();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();

            isCopying.set(false);
            synchronized (isCopying) {
                isCopying.notify();
            }
            return false;
        }
    }

    /**
     * The report_id file holds only the given id; readMovieMaterialFromStorage ignores folders
     * without it, so a folder can be uploaded only after this call. Returns false if the folder is
     * absent or the write fails.
     */
    public static boolean setReportId(SolidClient c, String reportUUID, String reportId) {
        File solidDir = FileUtils.getSolidDir(c.getApplication(), true);

        if (solidDir == null) {
            return false;
        }

        File videoDir = new File(solidDir, "video_materials/" + reportUUID);

        if (!videoDir.exists()) {
            return false;
        }

        File dest = new File(videoDir, "report_id");

        try {
            FileOutputStream output = new FileOutputStream(dest);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
            try {
                bw.write(reportId);
                bw.flush();
            } finally {
                // Closed in finally so the file handle is released even when the write throws.
                bw.close();
                output.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // create gif
    public static File createMovie(SolidClient c, String reportUUID, File dest) {
        File solidDir = FileUtils.getSolidDir(c.getApplication(), true);

        if (solidDir == null) {
            return null;
        }

        File videoDir = new File(solidDir, "video_materials/" + reportUUID);

        if (!videoDir.exists()) {
            return null;
        }

        try {
            GifEncoder en = new GifEncoder();
            en.setFrameRate(c.getConfiguration().videoFrame);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            File[] files = videoDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".jpg");
                }
            });

            if (files.length == 0) {
                return null;
            }

            // listFiles gives no order, so frames are ordered by file name compared as plain
            // strings.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            en.start(bos);

            for (File f : files) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes every frame into the same 32-bit ARGB layout before it is passed to the
                // encoder.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                // A frame that does not decode is skipped.
                if (bm != null) {
                    en.addFrame(bm);
                    // Each bitmap is freed right after it is encoded, so at most one decoded frame
                    // is held at a time.
                    bm.recycle();
                }
            }

            // The GIF bytes are written to dest only after finish, once the encoder has emitted
            // all frames into bos.
            en.finish();
            OutputStream stream = new FileOutputStream(dest.getAbsoluteFile());
            try {
                stream.write(bos.toByteArray());
            } finally {
                stream.close();
            }

            return dest;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Current worker: replaced by start, cleared by stop, and read without the lock by the
     * connectivity callbacks.
     */
    private UploadThread mThread;

    private MovieUploader(SolidClient c) {
        mClient = c;
        mConnectivityNotifier = ConnectivityChangeNotifier.getInstance(c.getApplication());
        mConnectivityNotifier.addSimpleObserver(this);
    }

    public boolean isRunning() {
        return mThread != null && mThread.isAlive();
    }

    /**
     * Any live worker is stopped first, so at most one worker started by this object runs. The new
     * worker rescans storage from scratch.
     */
    public synchronized boolean start() {
        stop();
        mThread = new UploadThread();
        mThread.setDaemon(true);
        mThread.start();
        return true;
    }

    /**
     * Signals and interrupts the worker but does not join it, so an upload already in progress can
     * still finish. Returns true only if a live worker was found.
     */
    public synchronized boolean stop() {
        if (mThread != null && mThread.isAlive()) {
            mThread.terminate();
            mThread = null;
            return true;
        }

        return false;
    }

    /**
     * One report folder. imageFiles is filled only when the folder has no GIF yet, and videoFile
     * is where that GIF is or will be written.
     */
    private static class MovieMaterial {
        File directory;
        String reportId;
        List<File> imageFiles;
        File videoFile;
    }

    /**
     * Sends a multipart POST with the API key, report id, the "gif" extension and the file. It
     * returns true only if the JSON reply has success set to true. A 401, 404 or 500 status raises
     * SolidException, which ends the upload thread. Any other failure returns false.
     */
    public boolean uploadVideo(String reportId, File videoFile) throws SolidException {
        // binarySearch needs ascending order, which this array keeps. For example, 404 is found at
        // index 1 and counts as fatal, while 503 yields a negative result.
        int[] FATAL_STATUS = { 401, 404, 500 };

        Log.d(TAG, "Try upload.. " + videoFile.getAbsolutePath());

        HttpURLConnection connection = null;

        try {
            connection = HttpURLConnectionFactory.create(
                    mClient,
                    "https://upload.example:18050/v1.0/crashes/upload_video/",
                    HttpURLConnectionFactory.Method.POST,
                    10 * 1000,
                    10 * 1000
            );

            MultipartUtility multipart = new MultipartUtility(connection);

            multipart.addFormField("app_key", mClient.getApiKey());
            multipart.addFormField("crash_id", reportId);
            multipart.addFormField("ext", "gif");
            multipart.addFilePart("content", videoFile);

            String res = multipart.finish();

            if (VERBOSE) {
                Log.d(TAG, "got upload video response:" + res);
            }

            JSONObject json = new JSONObject(res);

            return json.optBoolean("success");
        } catch (IOException e) {
            // Reading the status code can itself throw; that second failure is swallowed, so the
            // call just returns false.
            try {
                if (connection != null) {
                    int statusCode = connection.getResponseCode();

                    if (Arrays.binarySearch(FATAL_STATUS, statusCode) > -1) {
                        throw new SolidException("Unrecoverable error");
                    }
                }
            } catch (IOException x) {
                // nop
            }
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lists each subfolder of the material root and keeps those whose report_id file can be read,
     * using its first line as the id. Returns an empty list when the root is missing.
     */
    private List<MovieMaterial> readMovieMaterialFromStorage() {
        List<MovieMaterial> ret = new ArrayList<MovieMaterial>();

        File solidDir = FileUtils.getSolidDir(mClient.getApplication(), false);

        if (solidDir == null) {
            return ret;
        }

        File videoRoot = new File(solidDir, SolidConstants.VIDEO_MATERIAL_DIR_NAME);

        if (!videoRoot.exists()) {
            return ret;
        }

        File[] files = videoRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        for (File dir : files) {
            File reportIdFile = new File(dir, "report_id");
            String reportId;

            if (!reportIdFile.exists()) {
                continue;
            }

            try {
                FileInputStream input = new FileInputStream(reportIdFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                try {
                    reportId = br.readLine();
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                continue;
            }

            MovieMaterial material = new MovieMaterial();
            material.directory = dir;
            material.reportId = reportId;
            material.imageFiles = new ArrayList<File>();

            // Set even when the GIF is absent, because the create job writes to this path.
            File videoFile = new File(dir, SolidConstants.VIDEO_MATERIAL_VIDEO_FILENAME_GIF);
            material.videoFile = videoFile;

            // Frames are gathered only for folders still to be encoded, so the create job can
            // delete them after a successful encode.
            if (!videoFile.exists()) {
                File[] imageFiles = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".jpg");
                    }
                });

                for (File f : imageFiles) {
                    material.imageFiles.add(f);
                }

                Collections.sort(material.imageFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }

            ret.add(material);
        }

        return ret;
    }

    @Override
    public void onInternetConnected(boolean isWifi) {
        // Read once into a local so a concurrent stop() cannot null it between the check and the
        // notify.
        final UploadThread thread = mThread;

        if (thread == null || !thread.isAlive()) {
            return;
        }

        // Wakes the worker only if the network now allows uploads, for example any connection when
        // Wi-Fi-only is off. The worker rechecks connectivity itself, so the notify is only a
        // hint.
        if (!mClient.getConfiguration().uploadVideoOnlyWifi || isWifi) {
            synchronized (thread.mUploadQ) {
                thread.mUploadQ.notify();
            }
        }
    }

    @Override
    public void onInternetDisconnected() {
        // nop
    }

    @Override
    public void onInternetConnectTypeChanged(boolean isWifi) {
        // Covers a switch between connection types, such as moving onto Wi-Fi while uploads are
        // limited to Wi-Fi.
        final UploadThread thread = mThread;

        if (thread == null || !thread.isAlive()) {
            return;
        }

        if (!mClient.getConfiguration().uploadVideoOnlyWifi || isWifi) {
            synchronized (thread.mUploadQ) {
                thread.mUploadQ.notify();
            }
        }
    }

    private class UploadThread extends SolidThread {
        /**
         * Shared by the worker and the create job; its monitor guards adds and removes and is the
         * wait and notify point.
         */
        private List<MovieMaterial> mUploadQ = new ArrayList<MovieMaterial>();
        /**
         * The upload loop can end only when this is true and the queue is empty.
         */
        private volatile boolean mCreateFinished = false;
        /**
         * Set by terminate; the create job checks it before encoding each folder.
         */
        private volatile boolean mIsFinished = false;

        public UploadThread() {
            super("MovieUploadThread");
        }

        public void terminate() {
            mIsFinished = true;
            // The interrupt breaks a pending wait with InterruptedException, which ends run.
            interrupt();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Storage is scanned once per worker, so folders marked later are sent only after the
            // next start().
            List<MovieMaterial> materialList = readMovieMaterialFromStorage();

            if (materialList.size() == 0) {
                return;
            }

            final List<MovieMaterial> nonreadyMaterials = new ArrayList<MovieMaterial>();

            for (MovieMaterial m : materialList) {
                if (m.videoFile.exists()) {
                    mUploadQ.add(m);
                } else {
                    nonreadyMaterials.add(m);
                }
            }

            if (nonreadyMaterials.size() > 0) {
                // Encoding runs on a separate daemon thread, so ready GIFs upload while others are
                // still being built. Each successful GIF has its frames deleted and is queued with
                // a notify.
                final SolidThread createJob = new SolidThread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        for (int i = 0; i < nonreadyMaterials.size(); i++) {
                            MovieMaterial m = nonreadyMaterials.get(i);

                            if (mIsFinished) {
                                break;
                            }

                            if (VERBOSE) {
                                Log.d(TAG, "Create movie " + m.directory.getName());
                            }

                            File movie = createMovie(mClient, m.directory.getName(), m.videoFile);

                            if (movie != null && movie.exists()) {
                                for (File f : m.imageFiles) {
                                    f.delete();
                                }

                                m.imageFiles.clear();

                                synchronized (mUploadQ) {
                                    mUploadQ.add(m);
                                    mUploadQ.notify();
                                }
                            }

                            if (VERBOSE) {
                                Log.d(TAG, "Create movie " + m.directory.getName() + " finished with result:" + (movie != null && movie.exists()));
                            }
                        }
                        // Set after the loop, including after a break on terminate. The notify
                        // lets a worker waiting on an empty queue see that nothing more will come.
                        mCreateFinished = true;
                        synchronized (mUploadQ) {
                            mUploadQ.notify();
                        }
                    }
                }, "MovieCreateJob");

                createJob.setDaemon(true);
                createJob.start();
            } else {
                // Nothing to encode, so only the queued GIFs remain to upload.
                mCreateFinished = true;
            }

            try {
                while (mUploadQ.size() > 0 || !mCreateFinished) {
                    // Waits for a video while more may come, and for a usable network while one is queued.
                    while ((!mCreateFinished && mUploadQ.size() == 0) || (mUploadQ.size() > 0 && (!mConnectivityNotifier.isConnected() || (mClient.getConfiguration().uploadVideoOnlyWifi && !mConnectivityNotifier.isWifiConnected())))) {
                        if (VERBOSE) {
                            Log.d(TAG, "Wait q push..");
                        }

                        // The 60 000 ms limit rechecks the conditions every minute even when no
                        // notify arrives, for example after a connectivity change that raised no
                        // callback.
                        synchronized (mUploadQ) {
                            mUploadQ.wait(60000);
                        }
                    }

                    MovieMaterial material = null;

                    // Removal happens under the lock because the create job may be adding at the
                    // same moment.
                    synchronized (mUploadQ) {
                        if (mUploadQ.size() > 0) {
                            material = mUploadQ.remove(0);
                        }
                    }

                    if (material != null) {
                        // Success deletes the whole folder, report_id included, so it is never
                        // found again. A failed upload is dropped from the queue, but its folder
                        // stays on disk for a later run.
                        if (uploadVideo(material.reportId, material.videoFile)) {
                            FileUtils.deleteAll(material.directory);
                        }
                    }
                }
                if (VERBOSE) {
                    Log.d(TAG, "Upload thread nothing to upload");
                }

            } catch (SolidException e) {
                if (VERBOSE) {
                    Log.d(TAG, "Upload thread got unrecoverable error while uploading video");
                }
            } catch (InterruptedException e) {
                // nop
            }
            if (VERBOSE) {
                Log.d(TAG, "Upload thread finished");
            }
        }
    }
}
