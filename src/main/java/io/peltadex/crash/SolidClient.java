/*
 * Installs a process-wide crash reporter as a singleton. init resolves the Application and API
 * key, decides whether this is the main process, and builds the one instance, which becomes the
 * default uncaught-exception handler. In the app process the instance also listens to activity
 * lifecycle, memory, network and foreground/background events. It turns those events into action
 * logs and uses them to drive the ANR watchdog and the screen recorder. Uncaught exceptions, ANRs
 * and manually sent exceptions all go through CrashReport.Builder, carry the user, action logs and
 * activity stack, and are handed to SolidBackgroundService before the process is finished or the
 * previous handler is called. destroy undoes the registrations through terminate.
 */
package io.peltadex.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.orm.SugarContext;

import io.peltadex.crash.actionlog.ActionLog;
import io.peltadex.crash.actionlog.ActionLogFactory;
import io.peltadex.crash.actionlog.ActionLogManager;
import io.peltadex.crash.actionlog.UserActionCollector;
import io.peltadex.crash.entities.CrashReport;
import io.peltadex.crash.environments.ActivityStackInfo;
import io.peltadex.crash.environments.ClientInfo;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.environments.GeolocationInfo;
import io.peltadex.crash.exceptions.SolidRuntimeException;
import io.peltadex.crash.utils.AsyncActivityLifecycleTracker;
import io.peltadex.crash.utils.BackgroundTracker;
import io.peltadex.crash.video.Recorder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object implements every listener, so the crash, lifecycle, memory, network, ANR and
 * foreground/background callbacks all share the same state; most static accessors are synchronized
 * on the class.
 */
public class SolidClient implements Thread.UncaughtExceptionHandler,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2,
        ConnectivityChangeNotifier.SimpleObserver,
        ConnectivityChangeNotifier.Observer,
        AnrWatchDog.AnrListener,
        BackgroundTracker.Observer {

    /**
     * The single live client; null before init and after destroy.
     */
    private static SolidClient sInstance;
    /**
     * Set by setUser; while it is null, getUser falls back to sDefaultUserInfo.
     */
    private static SolidUserInfo sUserInfo;
    private static SolidUserInfo sDefaultUserInfo;
    private static ClientInfo sClientInfo;
    /**
     * Written on every init call, including a repeated one, from the pid and process-name check.
     */
    private static boolean sIsMainProcess;

    private static final String TAG = SolidClient.class.getSimpleName();

    private final String mApiKey;
    private final Application mApp;
    private final SolidConfiguration mConfig;
    /**
     * The default handler that was in place before this client replaced it; terminate restores it
     * and finishApplication delegates to it.
     */
    private final Thread.UncaughtExceptionHandler mParentExceptionHandler;

    /**
     * These tracking fields stay null in the background process, where the constructor returns
     * early, so the crash paths check them before use.
     */
    private ActionLogManager mActionLogManager;
    private ActionLogFactory mActionLogFactory;
    private ActivityStackInfo mActivityStackInfo;

    private AsyncActivityLifecycleTracker mActivityLifecycleTracker;
    private BackgroundTracker mBackgroundTracker;
    /**
     * Thread on which activity lifecycle callbacks are delivered; terminate quits it.
     */
    private HandlerThread mActivityLifecycleThread;

    /**
     * Reads the API key from manifest meta-data and uses the default configuration.
     */
    public static void init(Context context) {
        init(context, null, SolidConfiguration.DEFAUlT);
    }

    public static void init(Context context, SolidConfiguration config) {
        init(context, null, config);
    }

    public static void init(Context context, String apiKey) {
        init(context, apiKey, SolidConfiguration.DEFAUlT);
    }

    /**
     * A second call with the same key, or with no key, only logs a warning and keeps the first
     * configuration; a different non-null key throws.
     */
    public synchronized static void init(Context ctx, String apiKey, SolidConfiguration config) {

        // 1. 初始化ClientInfo
        // 2. 获得主application实例
        // 3. 获得主进程的name, 然后获得package name, 两者相等则为主进程
        // 4. 获得api key
        // 5. 启动solid client
        Context context = ctx.getApplicationContext();

        Application app;
        boolean isMainProcess = false;

        // 主进程判断
        {
            // The main process is the entry with this pid whose process name equals the package
            // name, so a process named package + ":remote" fails the check; a null process list
            // counts as not main.
            int pid = android.os.Process.myPid();
            String process = context.getPackageName();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
            if (apps != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : apps) {
                    if (processInfo.pid == pid &&
                            process.equals(processInfo.processName)) {
                        isMainProcess = true;
                        break;
                    }
                }
            } else {
                isMainProcess = false;
            }
        }

        // Stored before the already-initialized check, so it is refreshed on every call.
        sIsMainProcess = isMainProcess;

        if (sInstance != null) {

            // A null key means "use whatever is configured", so only an explicit, different key is
            // an error.
            if (apiKey != null && !apiKey.equals(sInstance.getApiKey())) {
                String e = "SolidClient is already initalized with \"" + sInstance.getApiKey() + "\"";
                throw new SolidRuntimeException(e);
            }
            Log.w(TAG, "SolidClient already initialized");
            return;
        }

        // Built from the caller's context, not from the application context derived above.
        sClientInfo = ClientInfo.create(ctx);
        sDefaultUserInfo = SolidUserInfo.getAnonymous(ctx);

        // 2. 获得主application实例
        if (ctx instanceof Activity) {
            // Only an Activity, Service or Application context is accepted; any other wrapper type
            // throws below.
            app = ((Activity) ctx).getApplication();
        } else {
            if (ctx instanceof Service) {
                app = ((Service) ctx).getApplication();
            } else {
                if (ctx instanceof Application) {
                    app = (Application) ctx;
                } else {
                    throw new SolidRuntimeException("Invalid context. context should be instance of \"Service\" or \"Activity\" or \"Application\"");
                }
            }
        }

        if (apiKey == null) {
            try {
                // Without an explicit key, the key is looked up in the application's manifest
                // meta-data under the name held in the solid_api_key_name string resource.
                Bundle metaData = ctx.
                        getPackageManager().
                        getApplicationInfo(app.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;

                if (metaData != null) {
                    apiKey = metaData.getString(ctx.getString(R.string.solid_api_key_name));
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new SolidRuntimeException("Failed to load meta-data", e);
            }
        }

        // Catches both a missing meta-data entry and an empty value.
        if (TextUtils.isEmpty(apiKey)) {
            throw new SolidRuntimeException("Unable to find solid api key," +
                    "have you declared api key in your AndroidManifest.xml?");
        }

        // The instance is published only after every check passes, so a throw above leaves
        // isInitialized false.
        sInstance = new SolidClient(app, apiKey, config);

        // 异步创建Geolocation缓存
        GeolocationInfo.createAsync();
    }

    public synchronized static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * terminate runs before the singleton is cleared, so a later init starts from a fresh
     * instance.
     */
    public synchronized static void destroy() {

        if (sInstance == null) {
            return;
        }

        sInstance.terminate();
        sInstance = null;
    }

    public synchronized static void setUser(SolidUserInfo user) {
        sUserInfo = user;
    }

    public synchronized static SolidUserInfo getUser() {

        if (sUserInfo == null) {
            return sDefaultUserInfo;
        }

        return sUserInfo;
    }

    public synchronized static ClientInfo getClientInfo() {
        return sClientInfo;
    }

    public static void sendCustomException(Throwable throwable) {
        sendCustomException(throwable, null, false);
    }

    public static void sendCustomException(Throwable throwable, boolean appear) {
        sendCustomException(throwable, null, appear);
    }

    public static void sendCustomException(Throwable throwable, JSONObject jsonObject) {
        sendCustomException(throwable, jsonObject, false);
    }

    /**
     * Reports a handled throwable against the calling thread, with optional custom JSON; when
     * fixError is true it then ends the app the way a crash would. It throws if init has not run.
     */
    public synchronized static void sendCustomException(Throwable throwable, JSONObject jsonObject, boolean fixError) {

        if (sInstance == null) {
            throw new SolidRuntimeException("SolidClient is not initailized.");
        }

        SolidUserInfo user = SolidClient.getUser();

        CrashReport.Builder builder = new CrashReport.Builder(sInstance, user.identifier);
        builder.setException(Thread.currentThread(), throwable)
                .appendUser(user)
                .appendUserCustomData(jsonObject);

        // The background process has no action logs or activity stack, so each is added only when
        // present.
        if (sInstance.mActionLogManager != null) {
            builder.appendActionLogs(sInstance.mActionLogManager.getLogs());
        }

        if (sInstance.mActivityStackInfo != null) {
            builder.appendActivityStackInfo(sInstance.mActivityStackInfo);
        }

        // The report goes to the background service before any shutdown step below.
        SolidBackgroundService.remotePushCrash(sInstance.getApplication(), builder.build());

        // With fixError set, recording stops and the service is told the app is leaving before
        // finishApplication kills the process or delegates to the previous handler.
        if (fixError){
            Recorder.stopMonitor();
            SolidBackgroundService.remoteAppBackgroundNotify(sInstance.getApplication());
            sInstance.finishApplication(Thread.currentThread(), throwable);
        }

    }

    public static synchronized SolidClient getInstance() {
        return sInstance;
    }

    public static boolean isMainProcess() {
        return sIsMainProcess;
    }

    /**
     * Both branches save the old default handler before installing this object, so the previous
     * handler can still be chained.
     */
    public SolidClient(Application application, String apiKey, SolidConfiguration configuration) {

        // 后台进程只初始化数据库和异常处理器
        if (SolidBackgroundService.isBackgroundProcess(application)){
            // The background process only needs the Sugar ORM database and crash handling; every
            // tracking field stays null.
            SugarContext.init(application);

            mApp = application;
            mApiKey = apiKey;
            mConfig = configuration;
            mParentExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);

            //不往下走
            return;
        }

        mApp = application;
        mApiKey = apiKey;
        mConfig = configuration;
        mParentExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The order matters: reading the default after setDefaultUncaughtExceptionHandler(this)
        // would make this client its own parent handler.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // 初始化行为日志管理器
        mActionLogManager = new ActionLogManager();

        // 后台检测
        mBackgroundTracker = BackgroundTracker.getInstance();
        mBackgroundTracker.registerObserver(this);

        // 行为日志工厂
        mActionLogFactory = new ActionLogFactory(this);
        // From here on the factory writes its logs into mActionLogManager.
        mActionLogFactory.startMonitor(mActionLogManager);

        // 当前activity栈
        mActivityStackInfo = ActivityStackInfo.create(this);

        // 在异步线程中跟踪application的activity生命周期
        mActivityLifecycleThread = new HandlerThread("SolidClientActivityLifecycleThread");
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive; lifecycle callbacks then arrive on this thread through the Handler.
        mActivityLifecycleThread.start();
        mActivityLifecycleTracker = AsyncActivityLifecycleTracker.getInstance(mApp);
        mActivityLifecycleTracker.addObserver(this, new Handler(mActivityLifecycleThread.getLooper()));

        // 跟踪系统生命周期
        application.registerComponentCallbacks(this);

        // 监听网络连接状态
        if (mConfig.useNetworkStateMonitor) {
            // Network monitoring is opt-in through the configuration.
            listenNetworkStateChange();
        }

        // Asks the background service to send any reports stored from earlier runs.
        SolidBackgroundService.remoteFlushAll(mApp);
    }

    public Application getApplication() {
        return mApp;
    }

    /**
     * Resolves resources against the Application, so it works without an activity.
     */
    public String getString(int str) {
        return getApplication().getString(str);
    }

    public String getString(int str, Object... args) {
        return getApplication().getString(str, args);
    }

    public SolidConfiguration getConfiguration() {
        return mConfig;
    }

    public String getApiKey() {
        return mApiKey;
    }

    /**
     * The simple observer is always added; the detailed one is added only with
     * useDetailNetworkStateMonitor, and the simple callbacks then skip their own action logs.
     */
    public void listenNetworkStateChange() {
        ConnectivityChangeNotifier notifier = ConnectivityChangeNotifier.getInstance(mApp);
        if (mConfig.useDetailNetworkStateMonitor) {
            notifier.addObserver(this);
        }
        notifier.addSimpleObserver(this);
    }

    /**
     * Mirrors listenNetworkStateChange and checks the same configuration flag, so it removes the
     * same observers.
     */
    public void stopListenNetworkStateChange() {
        ConnectivityChangeNotifier notifier = ConnectivityChangeNotifier.getInstance(mApp);
        if (mConfig.useDetailNetworkStateMonitor) {
            notifier.removeObserver(this);
        }
        notifier.removeSimpleObserver(this);
    }

    /**
     * Undoes the constructor. In the background process this means only the handler and the
     * database. Otherwise every observer, monitor and thread it started is stopped, and the
     * service is told the app went to background.
     */
    public void terminate() {

        if (SolidBackgroundService.isBackgroundProcess(mApp)){
            if (mParentExceptionHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(mParentExceptionHandler);
            } else {
                Thread.setDefaultUncaughtExceptionHandler(null);
            }
            SugarContext.terminate();
            return;
        }

        mBackgroundTracker.unregisterObserver(this);
        mApp.unregisterComponentCallbacks(this);

        // Reinstates whatever was default before init, including no handler at all.
        if (mParentExceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(mParentExceptionHandler);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        stopListenNetworkStateChange();

        AnrWatchDog.stopWatch();
        Recorder.stopMonitor();

        mActionLogFactory.stopMonitor();
        mActionLogManager.destroy();

        mActivityLifecycleTracker.removeObserver(this);
        mActivityLifecycleTracker.destroy();

        // quit stops the looper; the isAlive check skips a thread that has already ended.
        if (mActivityLifecycleThread != null && mActivityLifecycleThread.isAlive()) {
            mActivityLifecycleThread.quit();
        }

        SolidBackgroundService.remoteAppBackgroundNotify(mApp);
    }

    /**
     * Ends the app after a report. With customCrashNotifyIntent set, it launches that activity and
     * kills this process with exit code 10. Without it, the previous handler takes over if there
     * is one; otherwise the process is killed.
     */
    private void finishApplication(Thread thread, Throwable throwable) {
        Recorder.stopMonitor();

        try {
            if (mConfig.customCrashNotifyIntent != null) {
                Intent notifyIntent = mConfig.customCrashNotifyIntent;
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from an Application
                // context; setFlags replaces any flags already on the configured intent.
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mApp.startActivity(notifyIntent);
            } else {
                if (mParentExceptionHandler != null) {
                    mParentExceptionHandler.uncaughtException(thread, throwable);
                    return;
                }
            }

            throwable.printStackTrace();
            // killProcess normally ends the process here; System.exit follows in case it returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);

        } catch (Throwable fatality) {
            // If launching the notify activity or any other step fails, control falls back to the
            // previous handler, or to a kill with the same exit code.
            fatality.printStackTrace();

            if (mParentExceptionHandler != null) {
                mParentExceptionHandler.uncaughtException(thread, throwable);
                return;
            }

            throwable.printStackTrace();

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    @Override
    public void onAnrException(AnrWatchDog.AnrException exception) {

        // An ANR is reported like a crash but attributed to the main looper's thread, then
        // finishApplication ends the app.
        Recorder.stopMonitor();

        SolidUserInfo user = SolidClient.getUser();

        CrashReport.Builder builder = new CrashReport.Builder(this, user.identifier);
        builder.setException(Looper.getMainLooper().getThread(), exception)
                .appendUser(user);

        if (mActivityStackInfo != null) {
            builder.appendActivityStackInfo(mActivityStackInfo);
        }

        if (mActionLogManager != null) {
            builder.appendActionLogs(mActionLogManager.getLogs());
        }

        SolidBackgroundService.remotePushCrash(mApp, builder.build());
        SolidBackgroundService.remoteAppBackgroundNotify(mApp);

        finishApplication(Looper.getMainLooper().getThread(), exception);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Runs on the crashing thread as the default handler. The recorder and ANR watchdog are
        // stopped first, then the report is built and handed off, and then finishApplication
        // decides how the process ends.
        throwable.printStackTrace();

        Recorder.stopMonitor();
        AnrWatchDog.stopWatch();

        try {
            SolidUserInfo u = SolidClient.getUser();

            CrashReport.Builder builder = new CrashReport.Builder(this, u.identifier);
            builder.setException(thread, throwable)
                    .appendUser(u);

            if (mActivityStackInfo != null) {
                builder.appendActivityStackInfo(mActivityStackInfo);
            }

            if (mActionLogManager != null) {
                builder.appendActionLogs(mActionLogManager.getLogs());
            }

            SolidBackgroundService.remotePushCrash(mApp, builder.build());
            SolidBackgroundService.remoteAppBackgroundNotify(mApp);

            finishApplication(thread, throwable);

        } catch (Throwable fatality) {
            // If building or sending the report throws, the original throwable still reaches the
            // previous handler, so the crash is not swallowed; with no previous handler, only the
            // stack is printed.
            fatality.printStackTrace();
            if (mParentExceptionHandler != null) {
                mParentExceptionHandler.uncaughtException(thread, throwable);
            } else {
                throwable.printStackTrace();
            }
        }
    }

    private void mayStartActivityForegroundTasks(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each lifecycle callback records the event in the activity stack first and then feeds an
        // action log that reads from that stack, so the log shows the new state.
        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_CREATED);

        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);

        // In the main process with ANR detection on, the created, started and resumed callbacks
        // each start the watchdog if it is not running, or resume it if it is paused.
        if (mConfig.useAnr && isMainProcess()) {
            if (!AnrWatchDog.isRunning()) {
                AnrWatchDog.startWatch(mConfig.anrTimeout, this);
            } else if (AnrWatchDog.isPaused()) {
                AnrWatchDog.resumeWatch();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_STARTED);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);

        if (mConfig.useAnr && isMainProcess()) {
            if (!AnrWatchDog.isRunning()) {
                AnrWatchDog.startWatch(mConfig.anrTimeout, this);
            } else if (AnrWatchDog.isPaused()) {
                AnrWatchDog.resumeWatch();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Attaches user-action capture to the resumed activity; onActivityPaused detaches it.
        UserActionCollector.bind(activity, mActionLogManager);

        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_RESUMED);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);

        // Pause starts the transition timer and resume stops it, so moving from one activity to
        // the next (pause, then resume) cancels it; only a pause with no following resume leaves
        // it running.
        mBackgroundTracker.stopActivityTransitionTimer();

        if (mConfig.useVideo){
            // With video enabled, recording starts again for each resumed activity.
            Recorder.startMonitor(this, activity);
        }

        if (mConfig.useAnr && isMainProcess()) {
            if (!AnrWatchDog.isRunning()) {
                AnrWatchDog.startWatch(mConfig.anrTimeout, this);
            } else if (AnrWatchDog.isPaused()) {
                AnrWatchDog.resumeWatch();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        UserActionCollector.unbind(activity);

        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_PAUSED);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);

        mBackgroundTracker.startActivityTransitionTimer();

        if (mConfig.useAnr && isMainProcess()) {
            // Every activity pause pauses a running watchdog; the next created, started or resumed
            // callback resumes it.
            if (AnrWatchDog.isRunning() && !AnrWatchDog.isPaused()) {
                AnrWatchDog.pauseWatch();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_STOPPED);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_SAVE_INSTANCE_STATE);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityStackInfo.setActivity(activity, AsyncActivityLifecycleTracker.TYPE_ACTIVITY_DESTROYED);
        mActionLogFactory.feedActivityActionLog(mActionLogManager, mActivityStackInfo);
    }

    @Override
    public void onTrimMemory(int level) {
        String state = "unknown";

        // Maps each ComponentCallbacks2 trim level to a short label; a level not listed keeps
        // "unknown".
        switch (level) {
            case TRIM_MEMORY_BACKGROUND:
                state = "background";
                break;

            case TRIM_MEMORY_COMPLETE:
                state = "complete";
                break;

            case TRIM_MEMORY_MODERATE:
                state = "moderate";
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                state = "running_critical";
                break;

            case TRIM_MEMORY_RUNNING_LOW:
                state = "running_low";
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                state = "running_moderate";
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                state = "ui_hidden";
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onInternetConnected(boolean isViaWifi) {

        // A new connection invalidates the cached geolocation, rebuilds it in the background and
        // retries sending stored reports.
        GeolocationInfo.clearCache();
        GeolocationInfo.createAsync();

        SolidBackgroundService.remoteFlushAll(mApp);

        // With detailed monitoring on, onNetworkStateChanged writes the network action log, so the
        // simple callbacks return here to avoid a second entry.
        if (mConfig.useDetailNetworkStateMonitor) {
            return;
        }

        mActionLogFactory.feedNetworkActionLog(mActionLogManager);
    }

    @Override
    public void onInternetDisconnected() {
        // A disconnect only logs; nothing is flushed and the geolocation is kept.
        if (mConfig.useDetailNetworkStateMonitor) {
            return;
        }

        mActionLogFactory.feedNetworkActionLog(mActionLogManager);
    }

    @Override
    public void onInternetConnectTypeChanged(boolean newConnectedViaWifi) {

        // A switch between Wi-Fi and another connection refreshes geolocation and flushes, like a
        // new connection.
        GeolocationInfo.clearCache();
        GeolocationInfo.createAsync();

        SolidBackgroundService.remoteFlushAll(mApp);

        if (mConfig.useDetailNetworkStateMonitor) {
            return;
        }
        mActionLogFactory.feedNetworkActionLog(mActionLogManager);
    }

    @Override
    public void onNetworkStateChanged(List<NetworkInfo> infos) {
        // Only registered with detailed monitoring, so this is the single source of network action
        // logs in that mode.
        mActionLogFactory.feedNetworkActionLog(mActionLogManager);
    }

    @Override
    public void onAppBecomeForeground() {
        try {
            // Records an APP_DIFF action log such as
            // {"app_state":{"prev":"background","curr":"foreground"}}; only string values are put,
            // so the ignored JSONException is not expected.
            JSONObject data = new JSONObject().put("app_state", new JSONObject().put("prev", "background").put("curr", "foreground"));
            ActionLog log = new ActionLog(ActionLog.Type.APP_DIFF, data);

            mActionLogManager.push(log);
        } catch (JSONException e) {
            //  ignore
        }

        if (mConfig.useVideo){
            // Recording continues where onAppBecomeBackground paused it.
            Recorder.resumeMonitor();
        }

        SolidBackgroundService.remoteAppForegroundNotify(mApp);
    }

    @Override
    public void onAppBecomeBackground() {
        try {
            JSONObject data = new JSONObject().put("app_state", new JSONObject().put("prev", "foreground").put("curr", "background"));
            ActionLog log = new ActionLog(ActionLog.Type.APP_DIFF, data);
            mActionLogManager.push(log);
        } catch (JSONException e) {
            // ignore
        }

        if (mConfig.useVideo){
            // Going to background pauses recording and asks the background service to create the
            // video.
            Recorder.pauseMonitor();
            SolidBackgroundService.remoteVideoCreate(mApp);
        }

        SolidBackgroundService.remoteAppBackgroundNotify(mApp);
    }
}
