/*
 * Detects a stalled main thread: a background thread posts a counter bump to the main looper,
 * sleeps for the timeout, then checks whether the counter moved. If the counter is unchanged after
 * one sleep, it sends a single AnrException to the listener and the thread ends. At most one
 * instance is kept in a static field, managed through synchronized static methods. Pause and
 * resume toggle an AtomicBoolean that the watch thread also uses as a wait/notify monitor.
 */
package io.peltadex.crash;

import android.os.Handler;
import android.os.Looper;

import io.peltadex.crash.utils.DebugUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnrWatchDog extends SolidThread {

    public static class AnrException extends RuntimeException {

        public AnrException(){
            super("ANR occurred");
        }

    }

    private final static String TAG = AnrWatchDog.class.getSimpleName();
    private final static boolean VERBOSE = false;

    private final static DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    public interface AnrListener {
        void onAnrException(AnrException e);
    }

    /**
     * Does nothing while a live instance exists, so the timeout and listener of a second call are
     * ignored. An instance whose thread has ended, for example after reporting an ANR, is replaced
     * by a fresh one.
     */
    synchronized public static void startWatch(long timeoutInMillis, AnrListener listener) {
        sLogger.d("start watch");

        if(sInst != null && sInst.isAlive()){
            return;
        }

        sInst = new AnrWatchDog(new Handler(Looper.getMainLooper()), listener);
        sInst.setTimeout(timeoutInMillis);
        sInst.start();
    }

    public static synchronized boolean isPaused(){
        if(isRunning()) {
            // Paused means running with the flag cleared; when no watch thread is alive this
            // returns false.
            return !sInst.mEnabled.get();
        }
        return false;
    }

    public static synchronized void pauseWatch() {
        if (isRunning()) {
            // The running loop only sees the flag at the top of its next pass, so a tick already
            // posted is still checked after its sleep.
            sInst.mEnabled.set(false);
        }
    }

    public static synchronized void resumeWatch() {
        if (isRunning()) {
            sInst.mEnabled.set(true);
            // notify requires holding mEnabled's monitor. The flag is set before notifying so the
            // waiter's recheck sees true and does not wait again.
            synchronized (sInst.mEnabled){
                sInst.mEnabled.notify();
            }
        }
    }

    synchronized public static void stopWatch() {
        sLogger.d("stop watch");

        if(isRunning()) {
            // Interrupting ends a pending sleep or wait with InterruptedException, which run
            // catches to finish the thread quietly.
            sInst.interrupt();
            sInst = null;
        }
    }

    synchronized public static boolean isRunning(){
        return sInst != null && sInst.isAlive();
    }

    private static AnrWatchDog sInst;
    private final Handler mMainHandler;

    /**
     * Volatile because the main thread writes it in the posted runnable while the watch thread
     * reads it.
     */
    private volatile int mTick;

    private AtomicBoolean mEnabled = new AtomicBoolean(true);

    private long mTimeout;

    private final AnrListener mListener;

    private AnrWatchDog(Handler mainHandler, AnrListener listener) {
        super("ANR_watchdog");
        mMainHandler = mainHandler;

        mListener = listener;
        mTick = 0;
    }

    public void broadcast(AnrException e) {
        sLogger.d("invoke exception");
        if (mListener != null) {
            mListener.onAnrException(e);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {

                if (!mEnabled.get()) {
                    sLogger.d("paused");

                    synchronized (mEnabled) {
                        // Rechecked under the lock so a resume that already notified before this
                        // point does not leave the thread waiting forever.
                        if (!mEnabled.get()) {
                            mEnabled.wait();
                        }
                    }
                    continue;
                }

                //get tick
                int tick = mTick;

                //increase tick
                countTick();

                //try sleep
                sleep(mTimeout);

                // main looper did not process the tick in time
                if (tick == mTick) {
                    //notACK, broadcast
                    sLogger.d("broadcast anr");
                    broadcast(new AnrException());
                    // Reports once per thread; after the break isRunning turns false, so a later
                    // startWatch builds a new watchdog.
                    break;
                }

            }
        } catch (InterruptedException e) {
            sLogger.d("Anr timer interrupted");
        }
    }

    private void setTimeout(long timeoutInMillis) {
        mTimeout = timeoutInMillis;
    }

    private void countTick() {

        sLogger.d("tick..");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sLogger.d("tock..");
                // One tock answers each tick, and only equality with the saved value is tested, so
                // wrapping at 10 is harmless. Example: tick is 3 before sleeping; if the main
                // looper ran the post, mTick is 4 and the loop continues; if it is still 3, an ANR
                // is reported.
                mTick = (mTick + 1) % 10;
            }
        });
    }

}
