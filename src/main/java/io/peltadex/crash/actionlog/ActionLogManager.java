/*
 * Holds ActionLogs in a list sorted by time, oldest first, and drops each entry once it is older
 * than 30 seconds. A daemon thread started in the constructor runs the cleanup every second until
 * destroy interrupts it. All list access is synchronized on the manager, and getLogs hands out a
 * copy.
 */
package io.peltadex.crash.actionlog;

import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidThread;
import io.peltadex.crash.utils.DebugUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * ActionLog 를 관리하는 매니저 클래스입니다.
 */
public class ActionLogManager {
  static private final String TAG = ActionLogManager.class.getSimpleName();
  static private final boolean VERBOSE = false;
  static private final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);
  /**
   * In milliseconds, so 30 seconds.
   */
  static private final int ACTION_LOG_EXPIRE_TIME = 30 * 1000;
  static private final int ACTION_LOG_CLEANUP_INTERVAL = 1000;
  private final List<ActionLog> mActionLogs = new ArrayList<>();
  private SolidThread mExpireThread = new SolidThread("SolidActionLogExpireThread") {
    @Override
    public void run() {
      super.run();
      try {
        while (true) {
          sleep(ACTION_LOG_CLEANUP_INTERVAL);
          cleanUp();
        }
      } catch (InterruptedException e) {
      }
    }
  };

  public ActionLogManager() {
    mExpireThread.setDaemon(true);
    mExpireThread.start();
  }

  public void destroy() {
    if (mExpireThread != null && mExpireThread.isAlive()) {
      mExpireThread.interrupt();
    }
  }

  synchronized public List<ActionLog> getLogs() {
    return new ArrayList<>(mActionLogs);
  }

  /**
   * A log with no time is stamped now. The scan runs from the newest entry backwards and inserts
   * after the first entry not later than the new one, so equal times keep arrival order. Example:
   * with times [1,3,5], pushing 4 skips 5, stops at 3 and inserts at index 2, giving [1,3,4,5].
   * Pushing 0 passes every entry and lands at index 0.
   */
  synchronized public void push(ActionLog log) {
    if (log.getTime() == null) {
      Calendar calendar = GregorianCalendar.getInstance();
      log.setTime(calendar.getTime());
    }
    // keep the list sorted by time, oldest first
    for (int i = mActionLogs.size() - 1; i >= 0; --i) {
      ActionLog actionLog = mActionLogs.get(i);
      Date when = actionLog.getTime();
      if (!log.getTime().before(when)) {
        mActionLogs.add(i + 1, log);
        sLogger.d("ActionLog<" + log.getType().name() + "> pushed at " + (i + 1));
        return;
      }
    }
    mActionLogs.add(0, log);
    sLogger.d("ActionLog<" + log.getType().name() + "> pushed at " + 0);
  }

  synchronized private void cleanUp() {
    Calendar calendar = GregorianCalendar.getInstance();
    Date now = new Date(calendar.getTimeInMillis());
    SimpleDateFormat sdf = new SimpleDateFormat(SolidConstants.TIME_FORMAT);

    // Removing index 0 while walking the copy works because the list is oldest first, so expired
    // entries form a prefix and the loop stops at the first live one.
    List<ActionLog> copiedList = new ArrayList<>(mActionLogs);
    for (int i = 0; i < copiedList.size(); ++i) {
      ActionLog actionLog = copiedList.get(i);
      Date when = actionLog.getTime();
      Date expireTime = new Date(when.getTime() + ACTION_LOG_EXPIRE_TIME);
      // before is strict, so an entry exactly 30 seconds old survives until the next pass. For
      // example, one logged at t goes once now passes t+30s.
      if (expireTime.before(now)) {
        mActionLogs.remove(0);
        sLogger.d("ActionLog<" + actionLog.getType().name() + "> at " + sdf.format(when) + " expired");
      } else {
        break;
      }
    }
  }

  synchronized private void clear() {
    mActionLogs.clear();
  }
}
