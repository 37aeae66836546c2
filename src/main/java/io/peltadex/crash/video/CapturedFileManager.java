package io.peltadex.crash.video;

import android.content.Context;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps captured frame files oldest first, capped at MAX_QUEUE_SIZE entries and one day of age.
 * Files already on disk are loaded on a background thread, so the list is not usable until
 * mIsReady is set.
 */
public class CapturedFileManager {
    private static final int MAX_QUEUE_SIZE = 20000;

    /**
     * Five minutes, 300,000 ms, between expiry passes.
     */
    private static final long EXPIRE_CHECK_INTERVAL = 1000 * 60 * 5;
    /**
     * 86,400,000 ms, which still fits in an int before widening to long.
     */
    private static final long CAPTURED_FILE_EXPIRE_TIME = 24 * 60 * 60 * 1000; //drop file after 1 day

    private static final String TAG = CapturedFileManager.class.getSimpleName();
    private static final boolean VERBOSE = false;

    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);
    private static CapturedFileManager sInstance;

    private final SolidClient mClient;
    private final SolidThread mExpireThread;

    public static synchronized CapturedFileManager getInstance(SolidClient client) {
        if (sInstance == null) {
            sInstance = new CapturedFileManager(client);
        }
        return sInstance;
    }

    private final List<CapturedFile> mCapturedFiles = new ArrayList<>();
    private SolidThread mInitializeThread;
    private AtomicBoolean mIsReady = new AtomicBoolean(false);


    private CapturedFileManager(SolidClient client) {
        mClient = client;
        mExpireThread = new SolidThread("SolidCapturedFileExpireThread") {
            @Override
            public void run() {
                super.run();
                try {
                    while (true) {
                        // Blocks until initialization sets mIsReady and notifies. The loop
                        // rechecks the flag after every wakeup.
                        if (!mIsReady.get()) {
                            synchronized (mIsReady) {
                                if (!mIsReady.get()) {
                                    mIsReady.wait();
                                }
                            }
                            continue;
                        }
                        // Sleeps before cleaning, so the first pass runs five minutes after the
                        // manager is ready.
                        sleep(EXPIRE_CHECK_INTERVAL);
                        try {
                            cleanUp();
                        } catch (IOException e) {
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        mExpireThread.setDaemon(true);
        mExpireThread.start();
        this.initialize();
    }

    public void pushCapturedFile(File file) {
        synchronized (mCapturedFiles) {
            mCapturedFiles.add(new CapturedFile(file));
        }
        sLogger.d("pushed:" + file.getName());
    }

    public List<File> getFiles() {
        // Returns null, not an empty list, while initialization is still running.
        if (!mIsReady.get()) return null;
        List<CapturedFile> copy;

        synchronized (mCapturedFiles) {
            copy = new ArrayList<>(mCapturedFiles);
        }
        List<File> files = new ArrayList<>();
        for (CapturedFile cp : copy) {
            files.add(cp.getFile());
        }
        return files;
    }

    /**
     * Same null rule as getFiles. Returned files leave the queue, so cleanUp will no longer delete
     * them.
     */
    public List<File> popAll() {
        if (!mIsReady.get()) return null;
        List<CapturedFile> copy;
        synchronized (mCapturedFiles) {
            copy = new ArrayList<>(mCapturedFiles);
            mCapturedFiles.clear();
        }
        List<File> files = new ArrayList<>();
        for (CapturedFile cp : copy) {
            files.add(cp.getFile());
        }
        return files;
    }

    private void initialize() {
        if (mIsReady.get()) return;
        if (mInitializeThread != null && mInitializeThread.isAlive()) return;
        mInitializeThread = new SolidThread("CapturedFileManagerInitThread") {
            @Override
            public void run() {
                super.run();
                // Entries pushed before loading finishes use up part of the cap. The disk load
                // gets only what remains, and 0 when 20000 are already queued.
                final int currentQueueSize = mCapturedFiles.size();
                List<CapturedFile> files = readAndExpireCapturedFiles(mClient.getApplication(), MAX_QUEUE_SIZE - currentQueueSize);

                if (files != null && files.size() > 0) {
                    synchronized (mCapturedFiles) {
                        // Disk files are older than anything pushed in this process, so they go in
                        // front. This keeps the oldest-first order that cleanUp depends on.
                        mCapturedFiles.addAll(0, files);
                    }
                }
                // The flag is set and notified under the monitor the expire thread waits on.
                // Otherwise a notify could land between its get() and wait() and be lost.
                synchronized (mIsReady) {
                    mIsReady.set(true);
                    mIsReady.notifyAll();
                }
                sLogger.d("captured file manager initialized :" + mCapturedFiles.size());
            }
        };
        mInitializeThread.setDaemon(true);
        mInitializeThread.start();
    }

    /**
     * Removes entries from the head while the head is expired or the list is still over the cap.
     * It stops at the first entry that is neither, which is correct only because the list is
     * oldest first. With 20005 fresh entries, the first 5 are dropped.
     */
    private void cleanUp() throws IOException, InterruptedException {
        Calendar calendar = GregorianCalendar.getInstance();
        Date now = new Date(calendar.getTimeInMillis());

        List<File> removeFiles = new ArrayList<>();
        synchronized (mCapturedFiles) {
            int totalSize = mCapturedFiles.size();
            List<CapturedFile> newlist = new ArrayList<>(mCapturedFiles);
            for (CapturedFile file : newlist) {
                Date expire = new Date(file.getWhen().getTime() + CAPTURED_FILE_EXPIRE_TIME);
                if (expire.before(now) || (totalSize - removeFiles.size()) > MAX_QUEUE_SIZE) {
                    CapturedFile capturedFile = mCapturedFiles.remove(0);
                    removeFiles.add(capturedFile.getFile());
                    sLogger.d("clean up " + capturedFile.getFile().getName());
                } else {
                    break;
                }
            }
        }
        // Files are deleted outside the lock so that file IO does not block pushCapturedFile.
        for (File file : removeFiles) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Parses "capture_<timestamp><ext>" names using the same pattern and UTC zone as Recorder.
     * Files older than a day, and the oldest files beyond limit, are deleted. Names that fail to
     * parse are logged and left on disk.
     */
    private List<CapturedFile> readAndExpireCapturedFiles(Context context, int limit) {
        List<CapturedFile> capturedFiles = new ArrayList<>();
        List<File> removeFiles = new ArrayList<>();
        File dir = FileUtils.getCaptureDir(context, true);
        if (dir != null) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String ext = SolidConstants.CAPTURE_PHOTO_TYPE == SolidConstants.ImageType.JPEG ? ".jpg" : ".png";
                    return filename.startsWith(SolidConstants.CAPTUREDPHOTO_PREFIX) && filename.endsWith(ext);
                }
            });

            if (files == null) return capturedFiles;

            SimpleDateFormat format = new SimpleDateFormat(SolidConstants.DISK_TIME_FORMAT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar calendar = new GregorianCalendar();
            Date now = calendar.getTime();
            for (File file : files) {
                if (!file.exists()) continue;

                try {
                    String name = file.getName();
                    int extIdx = name.lastIndexOf(".");
                    // The timestamp is the text between the prefix and the last dot.
                    String when = name.substring(SolidConstants.CAPTUREDPHOTO_PREFIX.length(), extIdx);
                    Date capturedWhen = format.parse(when);

                    if ((now.getTime() - capturedWhen.getTime()) > CAPTURED_FILE_EXPIRE_TIME) {
                        removeFiles.add(file);
                    } else {
                        capturedFiles.add(new CapturedFile(file, capturedWhen));
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
        Collections.sort(capturedFiles, new Comparator<CapturedFile>() {
            @Override
            public int compare(CapturedFile lhs, CapturedFile rhs) {
                return (lhs.getWhen().getTime() - rhs.getWhen().getTime() > 0) ? 1 : -1;
            }
        });

        // Keeps the newest limit files. With 25 files and a limit of 20, the 5 oldest are deleted.
        if (capturedFiles.size() > limit) {
            List<CapturedFile> overflowFiles = capturedFiles.subList(0, capturedFiles.size() - limit);

            for (CapturedFile file : overflowFiles) {
                removeFiles.add(file.getFile());
            }
            capturedFiles = capturedFiles.subList(capturedFiles.size() - limit, capturedFiles.size());
        }

        //remove expired and overflow files
        for (File file : removeFiles) {
            if (file.exists()) {
                file.delete();
            }
        }
        return capturedFiles;
    }

    public static class CapturedFile {
        private Date mWhen;
        private File mFile;

        /**
         * Timestamps the entry with the push time, not the time in the file name.
         */
        public CapturedFile(File file) {
            mFile = file;
            Calendar calendar = GregorianCalendar.getInstance();
            mWhen = calendar.getTime();
        }

        public CapturedFile(File file, Date when) {
            mFile = file;
            mWhen = when;
        }

        public Date getWhen() {
            return mWhen;
        }

        public File getFile() {
            return mFile;
        }
    }

}
