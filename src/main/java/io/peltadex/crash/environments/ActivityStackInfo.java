package io.peltadex.crash.environments;

import android.app.Activity;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.utils.AsyncActivityLifecycleTracker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's live activities, oldest first, each with its last lifecycle state. The state codes
 * are those of AsyncActivityLifecycleTracker; a destroyed activity leaves the stack.
 */
public class ActivityStackInfo {

    private static final String[] STATE_NAMES = {
            "created", "started", "resumed", "paused", "stopped", "destroyed", "save_instance_state"
    };

    public static ActivityStackInfo create(SolidClient client) {
        return new ActivityStackInfo();
    }

    private final Map<Activity, Integer> mActivities = new LinkedHashMap<>();

    private ActivityStackInfo() {
    }

    public synchronized void setActivity(Activity activity, int state) {
        if (state == AsyncActivityLifecycleTracker.TYPE_ACTIVITY_DESTROYED) {
            mActivities.remove(activity);
        } else {
            mActivities.put(activity, state);
        }
    }

    /**
     * A snapshot that later lifecycle steps leave as it is.
     */
    public synchronized ActivityStackInfo copy() {
        ActivityStackInfo copy = new ActivityStackInfo();
        copy.mActivities.putAll(mActivities);
        return copy;
    }

    public synchronized JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (Map.Entry<Activity, Integer> entry : mActivities.entrySet()) {
            try {
                array.put(new JSONObject()
                        .put("name", entry.getKey().getClass().getName())
                        .put("state", STATE_NAMES[entry.getValue()]));
            } catch (JSONException e) {
                // the names are never null
            }
        }
        return array;
    }
}
