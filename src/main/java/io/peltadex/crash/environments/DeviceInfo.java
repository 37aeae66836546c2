/*
 * Captures locale, orientation and memory when created. When written out as JSON, it adds the
 * build's maker, model, OS release and API level.
 */
package io.peltadex.crash.environments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import io.peltadex.crash.SolidClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device at one moment: maker, model, OS, locale, orientation and memory.
 */
public class DeviceInfo {

    public static DeviceInfo create(SolidClient client) {
        return new DeviceInfo(client.getApplication());
    }

    private final String mLocale;
    private final String mOrientation;
    private final long mTotalRam;
    private final long mFreeRam;

    private DeviceInfo(Context context) {
        Configuration config = context.getResources().getConfiguration();
        mLocale = Locale.getDefault().toString();
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        mOrientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Both sizes are in bytes, as MemoryInfo gives them: totalMem is the whole device, and
        // availMem is what the system has available at this moment.
        mTotalRam = memory.totalMem;
        mFreeRam = memory.availMem;
    }

    public JSONObject toJSONObject() {
        try {
            // The Build values are constants of the device, so only the four fields taken at
            // construction tie this JSON to one moment.
            return new JSONObject()
                    .put("maker", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("api_level", Build.VERSION.SDK_INT)
                    .put("locale", mLocale)
                    .put("orientation", mOrientation)
                    .put("total_ram_size", mTotalRam)
                    .put("free_ram_size", mFreeRam);
        } catch (JSONException e) {
            return null;
        }
    }
}
