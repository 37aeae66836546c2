/*
 * Keeps the captured-photo folder small by deleting old captures on a background thread, and is
 * reached through one shared instance. start and stop turn the video collector on or off only when
 * the configuration enables video. Each collector thread runs its cleanup pass, then sleeps for
 * its interval, and exits when interrupted. The video pass holds SolidConstants.sVideoLock, the
 * same lock MovieMaker takes while it reads the captures, so files are never deleted in the middle
 * of building a movie.
 */
package io.peltadex.crash;

import android.content.Context;

import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SolidGarbageCollector {
    /**
     * Sets both how often the video pass runs and how old a capture may get before it is deleted.
     */
    private static final int VIDEO_COLLECT_INTERVAL = 60 * 1000;
    private static final int DIFF_COLLECT_INTERVAL = 10 * 1000;

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance from another
     * thread.
     */
    private static volatile SolidGarbageCollector sInstance;

    private Context mContext;
    private SolidConfiguration mConfig;
    private CollectorThread mVideoCollector;
    private CollectorThread mDiffCollector;

    /**
     * Only the first call's context and config are kept; later calls return that instance and
     * ignore their arguments.
     */
    public static SolidGarbageCollector getInstance(Context context, SolidConfiguration config) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (SolidGarbageCollector.class) {
            if (sInstance == null) {
                sInstance = new SolidGarbageCollector(context, config);
            }
            return sInstance;
        }
    }

    private SolidGarbageCollector(Context context, SolidConfiguration config) {
        this.mContext = context;
        this.mConfig = config;
    }

    public synchronized void start() {
        if (mConfig.useVideo)
            startVideoCollector();
    }

    public synchronized void stop() {
        if (mConfig.useVideo)
            stopVideoCollector();
    }

    private synchronized void startVideoCollector() {
        // Starting twice while the thread runs is a no-op, so only one video collector runs at a
        // time.
        if (mVideoCollector != null && mVideoCollector.isAlive()) {
            return;
        }

        mVideoCollector = new CollectorThread(VIDEO_COLLECT_INTERVAL) {
            @Override
            protected void collectGarbage() {
                synchronized (SolidConstants.sVideoLock) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
                    GregorianCalendar calendar = new GregorianCalendar();
                    // The cutoff is now minus one interval, e.g. run at 12:05:00 gives 12:04:00 as
                    // the cutoff.
                    calendar.add(Calendar.MILLISECOND, -VIDEO_COLLECT_INTERVAL);
                    Date expireDate = new Date(calendar.getTimeInMillis());
                    File solidDir = FileUtils.getSolidDir(mContext);
                    if (solidDir == null) {
                        return;
                    }

                    File captureDir = new File(solidDir, SolidConstants.CAPTURED_PHOTO_DIR_NAME);
                    File[] files = captureDir.listFiles();
                    if (files == null) {
                        return;
                    }
                    // Delete captures whose timestamp is older than one collect interval
                    for (File file: files) {
                        String fileName = file.getName();
                        int idx = fileName.lastIndexOf(".");
                        // Strips the extension, then the prefix, leaving the timestamp text
                        // written in TIME_FORMAT.
                        fileName = fileName.substring(0, idx);
                        String dateRaw = fileName.replace(SolidConstants.CAPTUREDPHOTO_PREFIX, "");
                        try {
                            Date date = dateFormat.parse(dateRaw);
                            // Not-after means a capture stamped exactly at the cutoff is deleted
                            // too: with a cutoff of 12:04:00, 12:04:00 goes and 12:04:01 stays.
                            if (!date.after(expireDate)) {
                                file.delete();
                            }
                        } catch (ParseException e) {
                        }
                    }
                }
            }
        };
        mVideoCollector.start();
    }

    private synchronized void stopVideoCollector() {
        if (mVideoCollector != null && mVideoCollector.isAlive()) {
            mVideoCollector.interrupt();
            // Clearing the field lets a later start create a fresh thread.
            mVideoCollector = null;
        }
    }

    private synchronized void startDiffCollector() {
        if (mDiffCollector != null && mDiffCollector.isAlive()) {
            return;
        }

        mDiffCollector = new CollectorThread(DIFF_COLLECT_INTERVAL) {
            @Override
            protected void collectGarbage() {
            }
        };
        mDiffCollector.start();
    }

    private synchronized void stopDiffCollector() {
        if (mDiffCollector != null && mDiffCollector.isAlive()) {
            mDiffCollector.interrupt();
            mDiffCollector = null;
        }
    }

    private abstract class CollectorThread extends SolidThread {
        private final int mInterval;

        public CollectorThread(int intervalMs) {
            super("SolidGarbageCollectorThread");
            mInterval = intervalMs;
        }

        @Override
        public void run() {
            // An interrupt during the sleep ends the thread; one that arrives during a pass leaves
            // the flag set, so the next sleep throws at once and the thread exits after that pass.
            while (true) {
                try {
                    collectGarbage();
                    sleep(mInterval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        protected abstract void collectGarbage();
    }
}
