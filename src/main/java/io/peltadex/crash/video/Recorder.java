package io.peltadex.crash.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import io.peltadex.crash.SolidBackgroundService;
import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically draws the current activity's content view into a small bitmap, writes it to the
 * capture directory and passes each file to the background service. One instance is managed
 * through the static methods.
 */
public class Recorder {

    private static final String TAG = Recorder.class.getSimpleName();

    /**
     * JPEG quality. PNG output ignores this and always uses 100.
     */
    private static final int FILE_QUALITY = 40;
    /**
     * Output width in pixels of the frame, always in portrait orientation.
     */
    private static final int WIDTH = 120;

    private static final boolean VERBOSE = false;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private static Recorder sRecorder;
    /**
     * One bitmap shared by every frame. It is touched only inside the static synchronized
     * screenCapture.
     */
    private static Bitmap sReusableBitmap;

    public static synchronized void startMonitor(SolidClient client, Activity activity) {
        sLogger.d("start monitor : " + (activity != null ? activity.getClass().getSimpleName() : null));
        if (sRecorder == null) {
            sRecorder = new Recorder(client);
        }
        // A null activity only creates the recorder and starts no capturing.
        if (activity != null) {
            sRecorder.startMonitorActivity(activity);
            sRecorder.setEnable();
        }
    }

    public static synchronized void stopMonitor() {
        if (sRecorder != null) {
            sRecorder.destroy();
            sRecorder = null;
        }
    }

    public static synchronized void resumeMonitor() {
        if (sRecorder == null) return;
        sRecorder.setEnable();
    }

    public static synchronized void pauseMonitor() {
        if (sRecorder == null) return;
        sRecorder.setDisable();
    }


    private SolidClient mClient;

    /**
     * Scales the display, turned to portrait, to WIDTH pixels wide. For example, 1080x1920 gives a
     * scale of 0.111 and a 120x213 bitmap. A landscape 1920x1080 display is swapped to those same
     * sizes, and the canvas is rotated -90 degrees and shifted so the frame fits the portrait
     * bitmap. Returns null on a zero-size display.
     */
    private static synchronized File screenCapture(Context context, File file, View view, int backgroundColor) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        boolean isPortrait = true;
        if (size.x > size.y) {
            size = new Point(size.y, size.x);
            isPortrait = false;
        }

        //prevent zero division
        if (size.x == 0 || size.y == 0) return null;

        float scaleRatio = WIDTH / (float) (size.x);

        int rCanvasWidth = WIDTH;
        int rCanvasHeight = Math.round(size.y * scaleRatio);
        // The bitmap is recreated only when its size changes. The old one is recycled to free its
        // pixel memory.
        if (sReusableBitmap == null
                || sReusableBitmap.getWidth() != rCanvasWidth
                || sReusableBitmap.getHeight() != rCanvasHeight) {
            if (sReusableBitmap != null) {
                sReusableBitmap.recycle();
            }
            sReusableBitmap = Bitmap.createBitmap(rCanvasWidth, rCanvasHeight, Bitmap.Config.RGB_565);
        }

        Canvas canvas = new Canvas(sReusableBitmap);
        canvas.save();
        if (!isPortrait) {
            canvas.rotate(-90f);
            canvas.translate(-1 * rCanvasHeight, 0);
        }
        canvas.scale(scaleRatio, scaleRatio);

        // Margins are in display pixels because the canvas scale is already applied. They center a
        // view smaller than the display, so the area outside shows black and the view area shows
        // the window background.
        int wMargin = (((isPortrait) ? size.x : size.y) - view.getWidth()) / 2;
        int hMargin = (((isPortrait) ? size.y : size.x) - view.getHeight()) / 2;


        if (wMargin > 0 || hMargin > 0) {
            sReusableBitmap.eraseColor(Color.BLACK);
            canvas.translate(wMargin, hMargin);
            Paint paint = new Paint();
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            canvas.drawRect(rect, paint);
        } else {
            sReusableBitmap.eraseColor(backgroundColor);
        }
        // Any failure while drawing or writing is swallowed and the partial file deleted. Callers
        // check exists() before using it.
        try {
            view.draw(canvas);
            canvas.restore();
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            if (SolidConstants.CAPTURE_PHOTO_TYPE == SolidConstants.ImageType.PNG) {
                sReusableBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            } else {
                sReusableBitmap.compress(Bitmap.CompressFormat.JPEG, FILE_QUALITY, ostream);
            }
            ostream.close();
        } catch (Exception e) {
            file.delete();
        }
        return file;

    }

    private PhotoTaker mTaker;
    private AtomicBoolean mEnabled = new AtomicBoolean(true);
    private int mInterval;

    private Recorder(SolidClient client) {
        mClient = client;
        // Milliseconds between frames, for example 200 ms at 5 frames per second. videoFrame must
        // be nonzero or this throws ArithmeticException.
        mInterval = 1000 / client.getConfiguration().videoFrame;
    }

    public synchronized void startMonitorActivity(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            sLogger.d("activity is destroyed");
            return;
        }


        // isDestroyed() only exists from API 17.
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
            sLogger.d("activity is destroyed");
            return;
        }

        if (!FileUtils.isSdcardWritable()) {
            sLogger.e("Sdcard is not writable");
            return;
        }

        View rootView = null;
        try {
            rootView = activity.findViewById(android.R.id.content);
        } catch (Throwable t) {
            sLogger.d("activity has no rootview");
        }

        if (rootView == null) return;

        // A live taker only switches its target, so there is never more than one capture thread.
        if (mTaker != null && mTaker.isAlive()) {
            if (mTaker.getActivity() == activity) return;
            mTaker.setActivity(activity, rootView);
            return;
        }

        if (mTaker != null) {
            mTaker.interrupt();
        }
        mTaker = new PhotoTaker(mInterval);
        mTaker.setActivity(activity, rootView);
        mTaker.setDaemon(true);
        mTaker.start();

    }

    public synchronized void destroy() {
        if (mTaker != null) {
            if (mTaker.isAlive()) {
                mTaker.interrupt();
            }
            mTaker = null;
        }
    }

    /**
     * notify is enough because the PhotoTaker loop is the only waiter on mEnabled in this class.
     */
    public void setDisable() {
        synchronized (mEnabled) {
            mEnabled.set(false);
            mEnabled.notify();
        }
    }

    public void setEnable() {
        synchronized (mEnabled) {
            mEnabled.set(true);
            mEnabled.notify();
        }
    }

    private void pushCapturedFile(File file) {
        Application app = mClient.getApplication();
        SolidBackgroundService.remotePushCapturedFile(app, file);
    }


    private class PhotoTaker extends SolidThread {
        private Activity mActivity;
        private View mRootView;
        private int mBackgroundColor;
        private final int mInterval;
        private final SimpleDateFormat mDateFormat;

        public PhotoTaker(int interval) {
            super("SolidPhotoTaker");
            mInterval = interval;
            mDateFormat = new SimpleDateFormat(SolidConstants.DISK_TIME_FORMAT);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        }

        /**
         * Synchronized so that run() reads the activity, view and color as one consistent set.
         */
        public synchronized void setActivity(Activity activity, View view) {
            mActivity = activity;
            mRootView = view;
            mBackgroundColor = getBackgroundColor(activity);
        }

        public Activity getActivity() {
            return mActivity;
        }

        private int getBackgroundColor(Activity activity) {
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            } else {
                // white with zero alpha
                return 0x00FFFFFF;
            }
        }

        @Override
        public void run() {
            super.run();
            File dir = FileUtils.getCaptureDir(mClient.getApplication(), true);
            if (!dir.exists()) {
                dir.mkdir();
            }
            sLogger.d("start recording ");
            try {
                while (true) {
                    if (!mEnabled.get()) {
                        synchronized (mEnabled) {
                            if (!mEnabled.get()) {
                                mEnabled.wait();
                            }
                        }
                        continue;
                    }

                    Calendar calendar = new GregorianCalendar();
                    String ext = SolidConstants.CAPTURE_PHOTO_TYPE == SolidConstants.ImageType.JPEG ? ".jpg" : ".png";
                    // The name must match the prefix, pattern, UTC zone and extension that
                    // CapturedFileManager parses, or the file is never loaded or expired from
                    // disk.
                    String filename = SolidConstants.CAPTUREDPHOTO_PREFIX + mDateFormat.format(calendar.getTime()) + ext;
                    File file = new File(dir, filename);

                    Activity activity = null;
                    View rootView = null;
                    int backgroundColor;

                    synchronized (this) {
                        activity = mActivity;
                        rootView = mRootView;
                        backgroundColor = mBackgroundColor;
                    }
                    File f = screenCapture(activity, file, rootView, backgroundColor);
                    if (f != null && f.exists()) {
                        pushCapturedFile(f);
                        sLogger.d("captured " + activity.getLocalClassName() + " to " + f.getName());
                    }
                    sleep(mInterval);
                }
            } catch (Throwable t) {

                sLogger.d("stop recording");
            }
        }

    }
}
