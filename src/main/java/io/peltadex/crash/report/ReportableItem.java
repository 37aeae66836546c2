/*
 * Captures the context of one crash report and turns it into the JSON that ReportCollector stores
 * and ReportSender posts. The constructor takes network, client and device info, the cached
 * geolocation, a creation timestamp and a random uuid. Chainable setters that return this add the
 * optional exception, user, activity stack, custom data and action logs. getData nests the
 * sections under data and puts uuid, user_uid and created_at at the top level, leaving out
 * sections that were never set.
 */
package io.peltadex.crash.report;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.SolidUserInfo;
import io.peltadex.crash.actionlog.ActionLog;
import io.peltadex.crash.environments.ActivityStackInfo;
import io.peltadex.crash.environments.ClientInfo;
import io.peltadex.crash.environments.DeviceInfo;
import io.peltadex.crash.environments.ExceptionInfo;
import io.peltadex.crash.environments.GeolocationInfo;
import io.peltadex.crash.environments.NetworkInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportableItem {
    /**
     * These key names form the stored and sent format; ReportSender reads uuid from it to match
     * server ids.
     */
    private static final String KEY_REPORT_UUID     = "uuid";
    private static final String KEY_DATA            = "data";
    private static final String KEY_USER_UID        = "user_uid";
    private static final String KEY_WHEN            = "created_at";
    private static final String KEY_USER            = "user";
    private static final String KEY_GEOLOCATION     = "geolocation";
    private static final String KEY_ENVIRONMENT     = "environment";
    private static final String KEY_NETWORK         = "network";
    private static final String KEY_CLIENT          = "client";
    private static final String KEY_ACTIVITY_STACK  = "activity_stack";
    private static final String KEY_ACTION_LOGS     = "action_logs";
    private static final String KEY_USER_CUSTOM_DATA = "user_custom_data";
    private static final String KEY_ERROR           = "error";

    private SolidClient             mClient;
    /**
     * A random UUID fixed at construction, so repeated getData calls return the same id.
     */
    private String                  mUUID;
    private String                  mIdentifier;
    /**
     * Formatted once in the constructor, so created_at is the time the item was built, not when it
     * is sent.
     */
    private String                  mWhen;
    private NetworkInfo             mNetworkInfo;
    private DeviceInfo              mDeviceInfo;
    private ClientInfo              mClientInfo;
    private GeolocationInfo         mGeolocationInfo;
    private ExceptionInfo           mExceptionInfo;
    private SolidUserInfo           mUserInfo;
    private ActivityStackInfo       mActivityStackInfo;
    private JSONObject              mUserCustomData;
    private Map<String, File>       mFiles;
    private List<ActionLog>         mActionLogs;

    public ReportableItem(SolidClient client, String identifier) {
        mClient             = client;
        mUUID               = UUID.randomUUID().toString();
        mIdentifier         = identifier;
        mNetworkInfo        = NetworkInfo.create(client);
        mClientInfo         = ClientInfo.create(client);
        mDeviceInfo         = DeviceInfo.create(client);
        // The cached instance may be null, in which case getData omits the geolocation section.
        mGeolocationInfo    = GeolocationInfo.getCachedInstance();
        mFiles              = new HashMap<String, File>();
        mActionLogs         = new ArrayList<ActionLog>();

        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat format = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
        // Formatted with SolidConstants.TIME_FORMAT in the default time zone of SimpleDateFormat.
        mWhen = format.format(calendar.getTimeInMillis());
    }
    /**
     * A later call replaces the earlier exception.
     */
    public ReportableItem setException(Thread thread, Throwable e) {
        mExceptionInfo = ExceptionInfo.create(mClient, thread, e);
        return this;
    }
    public ReportableItem appendUser(SolidUserInfo user) {
        mUserInfo = user;
        return this;
    }
    public ReportableItem appendActivityStackInfo(ActivityStackInfo info) {
        mActivityStackInfo = info;
        return this;
    }
    public ReportableItem appendUserCustomData(JSONObject data) {
        // A null or empty object clears the field, so getData omits the key instead of sending {}.
        if (data != null && data.length() > 0) {
            mUserCustomData = data;
        } else {
            mUserCustomData = null;
        }
        return this;
    }
    public ReportableItem appendActionLogs(List<ActionLog> actionLogs) {
        // Logs accumulate across calls in the order appended; null is ignored.
        if (actionLogs != null) {
            mActionLogs.addAll(actionLogs);
        }
        return this;
    }
    public String getUUID() {
        return mUUID;
    }
    public JSONObject getData() throws JSONException {
        JSONObject data = new JSONObject();
        // These three sections are always written, so their info objects from the constructor must
        // not be null.
        data.put(KEY_CLIENT,        mClientInfo.toJSONObject());
        data.put(KEY_NETWORK,       mNetworkInfo.toJSONObject());
        data.put(KEY_ENVIRONMENT,   mDeviceInfo.toJSONObject());

        if (mUserInfo != null) {
            data.put(KEY_USER, mUserInfo.toJSONObject());
        }

        if (mGeolocationInfo != null) {
            data.put(KEY_GEOLOCATION, mGeolocationInfo.toJSONObject());
        }

        if (mActivityStackInfo != null) {
            data.put(KEY_ACTIVITY_STACK, mActivityStackInfo.toJSONArray());
        }

        if (mExceptionInfo != null) {
            data.put(KEY_ERROR, mExceptionInfo.toJSONArray());
        }

        if (mUserCustomData != null) {
            data.put(KEY_USER_CUSTOM_DATA, mUserCustomData);
        }

        // action_logs is written only when at least one log was appended.
        if (mActionLogs.size() > 0) {
            JSONArray array = new JSONArray();
            for (ActionLog actionLog : mActionLogs) {
                array.put(actionLog.toJSONObject());
            }
            data.put(KEY_ACTION_LOGS, array);
        }

        // For example, uuid u1 and identifier id1 give {data: {...}, user_uid: id1, created_at:
        // <time>, uuid: u1}.
        JSONObject obj = new JSONObject();
        obj.put(KEY_DATA, data);
        obj.put(KEY_USER_UID, mIdentifier);
        obj.put(KEY_WHEN, mWhen);
        obj.put(KEY_REPORT_UUID,    mUUID);

        return obj;
    }
}
