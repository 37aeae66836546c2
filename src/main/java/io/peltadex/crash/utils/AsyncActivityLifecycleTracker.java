/*
 * Fans Activity lifecycle callbacks out to registered observers, each on the Handler it was
 * registered with. The single instance registers itself with the Application. Each lifecycle
 * callback wraps its arguments in a Message whose what is one of the TYPE_ codes and passes it
 * straight to LifecycleHandler.handleMessage, which runs on the calling thread instead of being
 * queued on the HandlerThread. handleMessage maps the code to a notify method, and notifyCallback
 * posts one Runnable per observer to that observer's Handler, so observer callbacks run later on
 * their own threads. The observer map is shared between those threads and is synchronized.
 */
package io.peltadex.crash.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import io.peltadex.crash.utils.DebugUtils.DebugLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncActivityLifecycleTracker implements ActivityLifecycleCallbacks {
    private static final String TAG = AsyncActivityLifecycleTracker.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final DebugLogger sLogger = new DebugLogger(TAG, VERBOSE);

    /**
     * Lifecycle codes, used as message.what here and as the state of ActivityStackInfo; they must
     * stay distinct.
     */
    public static final int TYPE_ACTIVITY_CREATED = 0;
    public static final int TYPE_ACTIVITY_STARTED = 1;
    public static final int TYPE_ACTIVITY_RESUMED = 2;
    public static final int TYPE_ACTIVITY_PAUSED = 3;
    public static final int TYPE_ACTIVITY_STOPPED = 4;
    public static final int TYPE_ACTIVITY_DESTROYED = 5;
    public static final int TYPE_ACTIVITY_SAVE_INSTANCE_STATE = 6;

    /**
     * Turns a lifecycle code into text for the debug log; a code outside 0 to 6 gives "undefined".
     */
    private static String getReadableActivityState(int type) {
        switch (type) {
            case TYPE_ACTIVITY_CREATED:
                return "activity created";
            case TYPE_ACTIVITY_STARTED:
                return "activity started";
            case TYPE_ACTIVITY_RESUMED:
                return "activity resumed";
            case TYPE_ACTIVITY_PAUSED:
                return "activity paused";
            case TYPE_ACTIVITY_STOPPED:
                return "activity stopped";
            case TYPE_ACTIVITY_DESTROYED:
                return "activity destroyed";
            case TYPE_ACTIVITY_SAVE_INSTANCE_STATE:
                return "activity save instance state";
            default:
                return "undefined";
        }
    }

    /**
     * Lets the seven notify methods share the one fan-out loop in notifyCallback, each supplying
     * only which observer method to invoke.
     */
    private interface NotifyRunnable {
        void run(ActivityLifecycleCallbacks cb);
    }

    /**
     * Read and written only under the class lock, through the synchronized getInstance and the
     * synchronized block in destroy.
     */
    private static AsyncActivityLifecycleTracker sInstance;

    private Application mApp;
    /**
     * Maps each observer to the Handler its callbacks are posted to. It is wrapped by
     * Collections.synchronizedMap because adding, removing and notifying can happen on different
     * threads.
     */
    private final Map<ActivityLifecycleCallbacks, Handler> mObservers;

    private HandlerThread mHandlerThread;
    private LifecycleHandler mHandler;
    private Handler mMainHandler;

    /**
     * The app is used only when the first instance is created; later calls return that instance
     * whatever Application they pass, until destroy clears it.
     */
    public static synchronized AsyncActivityLifecycleTracker getInstance(Application app) {
        if (sInstance == null) {
            sInstance = new AsyncActivityLifecycleTracker(app);
        }

        return sInstance;
    }

    private AsyncActivityLifecycleTracker(Application app) {
        mApp = app;
        mObservers = Collections.synchronizedMap(new HashMap<ActivityLifecycleCallbacks, Handler>());
        mHandlerThread = new HandlerThread("AsyncActivityLifecycleHandlerThread");
        // The thread must be started before getLooper, which waits until the thread's Looper is
        // ready.
        mHandlerThread.start();

        mHandler = new LifecycleHandler(mHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());

        // Registration comes last, so no lifecycle callback can reach this object before mHandler
        // is set.
        mApp.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Adding an observer that is already present replaces its Handler; events already posted to
     * the old Handler still run there.
     */
    public void addObserver(ActivityLifecycleCallbacks cb, Handler notifyingHandler) {
        mObservers.put(cb, notifyingHandler);
    }

    /**
     * Runnables already posted for this observer are not withdrawn, so it can still receive events
     * after removal.
     */
    public void removeObserver(ActivityLifecycleCallbacks cb) {
        mObservers.remove(cb);
    }

    /**
     * Stops receiving lifecycle events and its thread; the observer map is left as is. The next
     * getInstance builds a new tracker.
     */
    public void destroy() {
        mApp.unregisterActivityLifecycleCallbacks(this);
        // Unregistering first stops new callbacks from arriving before the thread is quit.
        mHandlerThread.quit();
        synchronized (AsyncActivityLifecycleTracker.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Each observer gets its own Runnable that captures the observer and the shared callback; post
     * only queues the Runnable, so this loop never waits for an observer's code to run.
     */
    private void notifyCallback(final NotifyRunnable callback) {
        // The synchronized map's key set is iterated under the map's own lock.
        synchronized (mObservers) {
            for (final ActivityLifecycleCallbacks observer : mObservers.keySet()) {
                Handler handler = mObservers.get(observer);
                // The handler is null if the observer was added without one; that observer is
                // skipped.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(observer);
                        }
                    });
                }
            }
        }
    }

    /**
     * The Activity and Bundle are captured as final, so every observer's Runnable receives the
     * same references.
     */
    private void notifyOnActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityCreated(activity, savedInstanceState);
            }
        });
    }

    private void notifyOnActivityStarted(final Activity activity) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityStarted(activity);
            }
        });
    }

    private void notifyOnActivityResumed(final Activity activity) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityResumed(activity);
            }
        });
    }

    private void notifyOnActivityPaused(final Activity activity) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityPaused(activity);
            }
        });
    }

    private void notifyOnActivityStopped(final Activity activity) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityStopped(activity);
            }
        });
    }

    private void notifyOnActivityDestroyed(final Activity activity) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivityDestroyed(activity);
            }
        });
    }

    private void notifyOnActivitySaveInstanceState(final Activity activity,
                                                   final Bundle outState) {
        notifyCallback(new NotifyRunnable() {

            @Override
            @SuppressWarnings("deprecation")
            public void run(ActivityLifecycleCallbacks cb) {
                cb.onActivitySaveInstanceState(activity, outState);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A fresh Message is built and passed to handleMessage directly rather than sent, so it is
        // never queued, and the lookup and posting finish before this callback returns.
        Message message = new Message();
        message.what = TYPE_ACTIVITY_CREATED;
        message.obj = activity;
        // A null savedInstanceState reaches observers as null, through Message.peekData.
        message.setData(savedInstanceState);
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_STARTED;
        message.obj = activity;
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_RESUMED;
        message.obj = activity;
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_PAUSED;
        message.obj = activity;
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_STOPPED;
        message.obj = activity;
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_SAVE_INSTANCE_STATE;
        message.obj = activity;
        // Observers get outState through peekData, inside a Runnable that may run only after this
        // method has returned.
        message.setData(outState);
        mHandler.handleMessage(message);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Message message = new Message();
        message.what = TYPE_ACTIVITY_DESTROYED;
        message.obj = activity;
        mHandler.handleMessage(message);
    }

    /**
     * Built on the HandlerThread's Looper, yet in this class it receives messages only through
     * direct handleMessage calls from the lifecycle callbacks.
     */
    private class LifecycleHandler extends Handler {

        public LifecycleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message built in this class carries the Activity in obj.
            Activity activity = (Activity)msg.obj;
            // peekData returns the Bundle set by setData, or null when none was set, without
            // creating an empty one.
            Bundle bundle = msg.peekData();
            int type = msg.what;
            sLogger.d("handle activity state:" + getReadableActivityState(type));
            switch(type) {
                case TYPE_ACTIVITY_CREATED:
                    notifyOnActivityCreated(activity, bundle);
                    break;
                case TYPE_ACTIVITY_STARTED:
                    notifyOnActivityStarted(activity);
                    break;
                case TYPE_ACTIVITY_RESUMED:
                    notifyOnActivityResumed(activity);
                    break;
                case TYPE_ACTIVITY_PAUSED:
                    notifyOnActivityPaused(activity);
                    break;
                case TYPE_ACTIVITY_STOPPED:
                    notifyOnActivityStopped(activity);
                    break;
                case TYPE_ACTIVITY_DESTROYED:
                    notifyOnActivityDestroyed(activity);
                    break;
                case TYPE_ACTIVITY_SAVE_INSTANCE_STATE:
                    notifyOnActivitySaveInstanceState(activity, bundle);
                    break;
                // Codes other than the seven TYPE_ values are ignored.
                default:
                    break;
            }
        }
    }

}
