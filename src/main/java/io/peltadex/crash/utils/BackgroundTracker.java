/*
 * Decides that the app is in the background when a started transition timer runs out, and tells
 * observers about each change. One lock on the tracker guards the timer and the flag, and the
 * observers sit under a lock of their own. Observers are called outside both locks, from a copy of
 * the list, so a callback may register, unregister or start and stop the timer without waiting on
 * either lock.
 */
package io.peltadex.crash.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells when the app goes to the background and comes back. A pause starts the transition timer;
 * when no resume stops it within MAX_ACTIVITY_TRANSITION_TIME, the app is in the background, and
 * the next resume brings it to the foreground.
 */
public class BackgroundTracker {
    private static final String TAG = BackgroundTracker.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    public static final long MAX_ACTIVITY_TRANSITION_TIME = 2000;

    public interface Observer {
        void onAppBecomeForeground();

        void onAppBecomeBackground();
    }

    private static BackgroundTracker sInstance;

    public static synchronized BackgroundTracker getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundTracker();
        }
        return sInstance;
    }

    private final List<Observer> mObservers = new ArrayList<>();
    private Timer mTimer;
    private boolean mInBackground;

    private BackgroundTracker() {
    }

    public void registerObserver(Observer observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public synchronized void startActivityTransitionTimer() {
        stopTimer();
        // Any earlier timer has been cancelled first, so only the latest start counts. The timer
        // thread is a daemon, so it never keeps the process alive.
        mTimer = new Timer("SolidActivityTransitionTimer", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (BackgroundTracker.this) {
                    // If stopActivityTransitionTimer cleared the timer while this task waited for
                    // the lock, the stop wins and nothing is reported.
                    if (mTimer == null) {
                        return;
                    }
                    stopTimer();
                    mInBackground = true;
                }
                sLogger.d("app went to the background");
                for (Observer observer : copyObservers()) {
                    observer.onAppBecomeBackground();
                }
            }
        }, MAX_ACTIVITY_TRANSITION_TIME);
    }

    public void stopActivityTransitionTimer() {
        boolean cameBack;
        synchronized (this) {
            stopTimer();
            // Foreground is reported only after background has been. A start at 0 ms and a stop at
            // 1500 ms cancel the timer quietly. A stop at 3000 ms instead follows the background
            // call made at 2000 ms, so it reports foreground.
            cameBack = mInBackground;
            mInBackground = false;
        }
        if (cameBack) {
            sLogger.d("app came to the foreground");
            for (Observer observer : copyObservers()) {
                observer.onAppBecomeForeground();
            }
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private List<Observer> copyObservers() {
        synchronized (mObservers) {
            return new ArrayList<>(mObservers);
        }
    }
}
