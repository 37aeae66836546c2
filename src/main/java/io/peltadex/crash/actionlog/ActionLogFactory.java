/*
 * Turns snapshots of network, device and activity-stack state into ActionLog entries. Each
 * snapshot is diffed against the last one kept in the fields, and a null diff means nothing
 * changed, so no entry is made. The feed methods push any entry they get into an ActionLogManager.
 * startMonitor runs a daemon thread that feeds network and device diffs at the configured interval
 * until stopMonitor interrupts it. Network and device baselines are swapped under the object's
 * lock, so concurrent callers each compare against a distinct previous snapshot.
 */
package io.peltadex.crash.actionlog;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.environments.ActivityStackInfo;
import io.peltadex.crash.environments.DeviceInfo;
import io.peltadex.crash.environments.NetworkInfo;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.JsonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActionLog 생성에 필요한 기능을 구현합니다.
 */
public class ActionLogFactory {
  static private final String TAG = ActionLogFactory.class.getSimpleName();
  static private final boolean VERBOSE = false;
  static private final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);
  private final SolidClient mClient;
  private NetworkInfo mLastNetworkInfo;
  private DeviceInfo mLastDeviceInfo;
  private ActivityStackInfo mLastActivityStackInfo;
  /**
   * Replaced on each startMonitor call; the earlier thread is interrupted first, and stopMonitor
   * clears this reference.
   */
  private MonitorThread mMonitorThread;

  public ActionLogFactory(SolidClient client) {
    mClient = client;
    mLastNetworkInfo = NetworkInfo.create(mClient);
    mLastDeviceInfo = DeviceInfo.create(mClient);
    // A null activity baseline makes the first activity diff compare against an empty object, so
    // the first non-empty stack always yields an entry.
    mLastActivityStackInfo = null;
  }

  /**
   * Re-baselines network and device state to the current values, so the next diff reports only
   * changes made after this call; the activity baseline goes back to empty.
   */
  public void reset() {
    mLastNetworkInfo = NetworkInfo.create(mClient);
    mLastDeviceInfo = DeviceInfo.create(mClient);
    mLastActivityStackInfo = null;
  }

  synchronized public void startMonitor(ActionLogManager manager) {
    // Interrupting the previous thread first means a second call does not leave an earlier thread
    // polling the same manager.
    stopMonitor();
    mMonitorThread = new MonitorThread(manager);
    // As a daemon, the monitor does not keep the JVM alive on its own.
    mMonitorThread.setDaemon(true);
    mMonitorThread.start();
  }

  synchronized public void stopMonitor() {
    if (mMonitorThread != null && mMonitorThread.isAlive()) {
      mMonitorThread.interrupt();
    }
    mMonitorThread = null;
  }

  public void feedNetworkActionLog(ActionLogManager manager) {
    ActionLog actionLog = createNetworkActionLog();
    if (actionLog != null) {
      manager.push(actionLog);
    }
  }

  public ActionLog createNetworkActionLog() {
    NetworkInfo lastInfo, newInfo;
    // Reading the old snapshot and storing the new one in one locked step keeps two callers from
    // diffing against the same baseline.
    synchronized (this) {
      lastInfo = mLastNetworkInfo;
      newInfo = NetworkInfo.create(mClient);
      mLastNetworkInfo = newInfo;
    }
    // With no earlier snapshot there is nothing to compare, but the new snapshot still becomes the
    // baseline for the next call.
    if (lastInfo == null) {
      return null;
    }
    try {
      JSONObject diff = JsonUtils.diff(lastInfo.toJSONObject(), newInfo.toJSONObject());
      if (diff == null) {
        sLogger.d("network no diff");
        return null;
      }
      sLogger.d(diff.toString());
      Calendar calendar = GregorianCalendar.getInstance();
      return new ActionLog(
        ActionLog.Type.NETWORK_DIFF,
        new Date(calendar.getTimeInMillis()),
        diff);
    } catch (JSONException e) {
      sLogger.d("failed to diff json object");
      return null;
    }
  }

  public void feedEnvActionLog(ActionLogManager manager) {
    ActionLog actionLog = createEnvActionLog();
    if (actionLog != null) {
      manager.push(actionLog);
    }
  }

  public ActionLog createEnvActionLog() {
    DeviceInfo lastInfo, newInfo;
    synchronized (this) {
      lastInfo = mLastDeviceInfo;
      newInfo = DeviceInfo.create(mClient);
      mLastDeviceInfo = newInfo;
    }
    if (lastInfo == null) {
      return null;
    }
    try {
      JSONObject diff = JsonUtils.diff(lastInfo.toJSONObject(), newInfo.toJSONObject());

      // if only free ram is changed, do not include it.
      if (diff != null) {
        // Only a diff whose single key is free_ram_size is dropped. If free RAM and, for example,
        // one other field both changed, the whole diff, free RAM included, is logged.
        if (diff.has("free_ram_size") && diff.length() == 1) {
          diff = null;
        }
      }

      if (diff == null) {
        sLogger.d("env no diff");
        return null;
      }
      sLogger.d(diff.toString());
      Calendar calendar = GregorianCalendar.getInstance();
      return new ActionLog(
        ActionLog.Type.ENVIRONMENT_DIFF,
        new Date(calendar.getTimeInMillis()),
        diff);
    } catch (JSONException e) {
      sLogger.d("failed to diff json object");
      return null;
    }
  }

  public void feedActivityActionLog(ActionLogManager manager, ActivityStackInfo info) {
    ActionLog actionLog = createActivityActionLog(info);
    if (actionLog != null) {
      manager.push(actionLog);
    }
  }

  /**
   * Both sides are wrapped under an "activities" key. A side whose stack is null, or fails to
   * serialize, stays an empty object, so the diff then shows the whole stack appearing or
   * disappearing.
   */
  public ActionLog createActivityActionLog(ActivityStackInfo info) {
    JSONObject newInfo = new JSONObject();
    JSONObject oldInfo = new JSONObject();

    if (info != null) {
      try {
        JSONArray array = info.toJSONArray();
        if (array != null) {
          newInfo.put("activities", array);
        }
      } catch (JSONException e1) {
      }
    }
    if (mLastActivityStackInfo != null) {
      try {
        JSONArray array = mLastActivityStackInfo.toJSONArray();
        if (array != null) {
          oldInfo.put("activities", array);
        }
      } catch (JSONException e1) {
      }
    }
    try {
      JSONObject diff = JsonUtils.diff(oldInfo, newInfo);
      if (diff == null) {
        sLogger.d("activities no diff");
        return null;
      }
      sLogger.d(diff.toString());
      // The baseline moves only when a diff was produced. Passing null clears it, so the next
      // non-null stack is diffed against empty.
      mLastActivityStackInfo = info != null ? info.copy() : null;
      Calendar calendar = GregorianCalendar.getInstance();
      return new ActionLog(
        ActionLog.Type.ACTIVITY_DIFF,
        new Date(calendar.getTimeInMillis()),
        diff);
    } catch (JSONException e) {
      sLogger.d("failed to diff json object");
      return null;
    }
  }

  private class MonitorThread extends SolidThread {
    private ActionLogManager mManager;

    public MonitorThread(ActionLogManager manager) {
      super("ActionLogMonitorThread");
      mManager = manager;
    }

    @Override
    public void run() {
      super.run();
      try {
        while (true) {
          // Sleeping comes first, so the first poll runs one interval after start. An interrupt
          // during sleep ends the loop; an interrupt during a feed leaves the flag set, so the
          // next sleep throws at once.
          sleep(mClient.getConfiguration().actionLogWatchInterval);
          feedNetworkActionLog(mManager);
          feedEnvActionLog(mManager);
        }
      } catch (InterruptedException e) {
      }
    }
  }
}
