/*
 * Builds an animated GIF from a material's captured frame images on a background worker thread and
 * reports each finished file to a listener. pushVideoMaterial queues a task and records its id,
 * which hasVideoMaterial reports until the worker has handled that task. The worker pops tasks in
 * turn, blocks while the generator is disabled, runs createVideo on the material's storage
 * directory and posts the result through a Handler. Tasks are only processed after start() has run
 * and setEnable() has been called.
 */
package io.peltadex.crash.video;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.entities.sugar.VideoMaterial;
import io.peltadex.crash.utils.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoGenerator {

    private static final String TAG = VideoGenerator.class.getSimpleName();

    private static final boolean VERBOSE = true;

    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private final OnVideoGeneratedListener mListener;
    private final SolidClient mClient;
    /**
     * Acts both as the enable flag and as the monitor the worker waits on, so setEnable and
     * setDisable can wake it.
     */
    private final AtomicBoolean mEnabled = new AtomicBoolean(false);

    private VideoGeneratorThread mThread;
    private ConcurrentQueue<VideoGenerateTask> mQueue = new ConcurrentQueue<VideoGenerateTask>();

    /**
     * Holds the ids of queued or in-progress tasks; the worker removes an id after its task
     * whether or not a video was produced.
     */
    private Set<Long> mPushedMaterialIds = Collections.synchronizedSet(new HashSet<Long>());

    public VideoGenerator(SolidClient client, OnVideoGeneratedListener listener) {
        mListener = listener;
        mClient = client;
    }

    /**
     * Does nothing while a worker is alive; otherwise it starts a fresh daemon thread that reads
     * the same queue, so tasks left from before stop() are still handled.
     */
    public synchronized void start() {
        if (mThread != null && mThread.isAlive()) return;
        mThread = new VideoGeneratorThread();
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * The interrupt ends the worker while it waits in pop() or wait(); a video already being
     * encoded is finished first.
     */
    public synchronized void stop() {
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
            mThread = null;
        }
    }

    public void pushVideoMaterial(long materialId, String outputName) {
        sLogger.d("pushed:" + materialId);

        VideoGenerateTask task = new VideoGenerateTask();
        task.materialId = materialId;
        task.videoFileName = outputName;
        mQueue.push(task);

        mPushedMaterialIds.add(materialId);
    }

    public boolean hasVideoMaterial(long materialId) {
        return mPushedMaterialIds.contains(materialId);
    }

    /**
     * The flag is set before notifyAll, so a woken worker sees true when it rechecks the loop
     * condition.
     */
    public void setEnable() {
        mEnabled.set(true);

        synchronized (mEnabled) {
            mEnabled.notifyAll();
        }
    }

    /**
     * Only tasks that have not yet passed the enable check are held back; one already encoding
     * runs to the end.
     */
    public void setDisable() {
        mEnabled.set(false);

        synchronized (mEnabled) {
            mEnabled.notifyAll();
        }
    }

    private static class VideoGenerateTask {
        long materialId;
        String videoFileName;
    }

    public static interface OnVideoGeneratedListener {
        public void onVideoGenerated(long materialId, File file);
    }

    private class VideoGeneratorThread extends SolidThread {

        /**
         * A no-argument Handler binds to the looper of the thread that builds the worker, which is
         * the caller of start(), so that thread must have a Looper.
         */
        private Handler mHandler = new Handler();

        public VideoGeneratorThread() {
            super("SolidVideoGeneratorThread");
        }

        @Override
        public void run() {
            super.run();
            try {
                while(true) {
                    sLogger.d("waiting q item..");
                    final VideoGenerateTask task = mQueue.pop();

                    sLogger.d("waiting enable..");
                    // The while loop rechecks the flag after every wake-up, so a spurious wake-up
                    // or a quick re-disable keeps the worker waiting.
                    synchronized (mEnabled) {
                        while (!mEnabled.get()) {
                            mEnabled.wait();
                        }
                    }

                    // If this directory is null or missing, the task is dropped without a
                    // callback.
                    File parentDir = VideoMaterial.getExternalStorage(mClient.getApplication(), task.materialId);
                    if (parentDir != null && parentDir.exists()) {
                        sLogger.d("start create video:" + task.materialId);
                        final File file = createVideo(mClient, parentDir, task.videoFileName);
                        if (file != null && file.exists()) {
                            sLogger.d("video created :" + task.materialId);

                            // Posting runs the listener on the Handler's thread instead of the
                            // worker.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onVideoGenerated(task.materialId, file);
                                    }
                                }

                            });

                        } else {
                            sLogger.d("failed to create video. no material directory exists.");
                        }
                    }

                    // Runs after every task, including skipped and failed ones.
                    mPushedMaterialIds.remove(task.materialId);
                }
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Frames are picked by extension and ordered by plain string comparison, so "f10.png" sorts
     * before "f2.png"; names need zero padding to keep capture order. Returns null if the
     * directory cannot be listed, the GIF cannot be written or an IOException occurs.
     */
    public static File createVideo(SolidClient client, File dir, String outputName) {
        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                String ext = SolidConstants.CAPTURE_PHOTO_TYPE == SolidConstants.ImageType.JPEG ? ".jpg" : ".png";

                return filename.endsWith(ext);
            }

        });

        if (files == null) {
            return null;
        }

        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }

        });

        List<File> images = new ArrayList<File>(Arrays.asList(files));

        try {
            // With no frames, the bundled no_video.png is copied into a temp file so the GIF still
            // gets one frame; that copy is deleted with the frames afterwards.
            if (images.size() == 0) {
                AssetManager assetManager = client.getApplication().getAssets();
                InputStream in = assetManager.open("no_video.png");

                File tempFile = File.createTempFile("video_temp", ".png", dir);
                FileOutputStream stream = new FileOutputStream(tempFile);

                byte[] buffer = new byte[1024];
                int read;

                while((read = in.read(buffer)) != -1){
                    stream.write(buffer, 0, read);
                }

                in.close();
                stream.close();

                images.add(tempFile);
            }

            // Create video
            File tempFile = File.createTempFile("temp_video_", "gif", dir);

            // The temp name ends in "gif" without a dot, so it never matches the frame filter if
            // the directory is listed again.
            File gifFile = createVideoAsGif(client, images, tempFile);

            // Delete frames
            if (gifFile != null) {
                // Frames are deleted only after a successful encode, so a failed run leaves them
                // on disk for another attempt.
                for (File file : images) {
                    file.delete();
                }
            }

            if (gifFile == null) {
                return null;
            }

            // Rename file
            File destFile = new File(dir, outputName);
            if (destFile.exists()) destFile.delete();
            gifFile.renameTo(destFile);

            return destFile;

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The whole GIF is built in memory and written to dest only after finish(). Frames are decoded
     * as RGB_565, which takes 2 bytes per pixel instead of 4, and files that fail to decode are
     * skipped.
     */
    public static File createVideoAsGif(SolidClient client, List<File> files, File dest) {
        try {
            GifEncoder encoder = new GifEncoder();
            encoder.setFrameRate(client.getConfiguration().videoFrame);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encoder.start(bos);

            int percent = -1;
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap != null) {
                    encoder.addFrame(bitmap);

                    bitmap.recycle();
                }

                // Integer division gives values from 0 up to below 100; with 4 files it logs 0,
                // 25, 50 and 75, and it never logs 100.
                int newPercent = i * 100 / files.size();
                if (newPercent != percent) {
                    percent = newPercent;
                    sLogger.d("progress:" + percent + "%");
                }
            }

            sLogger.d("create finishing..");
            // finish() has to run before the bytes are copied, or the file would end without the
            // GIF's closing data.
            encoder.finish();

            OutputStream outputStream = new FileOutputStream(dest.getAbsoluteFile());
            try {
                outputStream.write(bos.toByteArray());
            } finally {
                outputStream.close();
            }

            return dest;

        } catch (IOException e) {
            // Returning null here makes createVideo keep the frame files.
            e.printStackTrace();
            return null;
        }
    }

}
