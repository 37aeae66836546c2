package io.peltadex.crash.actionlog;

import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of what happened before a report: a change of the app state, the network, the
 * device or the activity stack, or a user action.
 */
public class ActionLog {

    public enum Type {
        APP_DIFF,
        NETWORK_DIFF,
        ENVIRONMENT_DIFF,
        ACTIVITY_DIFF,
        USER_ACTION
    }

    private final Type mType;
    private final JSONObject mData;
    private Date mTime;

    /**
     * Without a time; ActionLogManager stamps it when it is pushed.
     */
    public ActionLog(Type type, JSONObject data) {
        this(type, null, data);
    }

    public ActionLog(Type type, Date time, JSONObject data) {
        mType = type;
        mTime = time;
        mData = data;
    }

    public Date getTime() {
        return mTime;
    }

    public void setTime(Date time) {
        mTime = time;
    }

    public Type getType() {
        return mType;
    }

    public JSONObject toJSONObject() {
        try {
            String time = mTime != null ? new SimpleDateFormat(SolidConstants.TIME_FORMAT).format(mTime) : null;
            return new JSONObject()
                    .put("type", mType.name().toLowerCase(Locale.US))
                    .put("time", JsonUtils.wrapNull(time))
                    .put("data", JsonUtils.wrapNull(mData));
        } catch (JSONException e) {
            return null;
        }
    }
}
