/*
 * Reads the host app's package name, label and version once, when the object is created, and gives
 * them as JSON. Both create methods end at the application context.
 */
package io.peltadex.crash.environments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.peltadex.crash.SolidClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app that hosts the SDK: package, label, version name and code.
 */
public class ClientInfo {

    public static ClientInfo create(SolidClient client) {
        return create(client.getApplication());
    }

    public static ClientInfo create(Context context) {
        return new ClientInfo(context.getApplicationContext());
    }

    private String mPackageName;
    private String mLabel;
    private String mVersionName;
    private long mVersionCode;

    private ClientInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        mPackageName = context.getPackageName();
        // loadLabel returns a CharSequence, so String.valueOf makes plain text of it.
        mLabel = String.valueOf(context.getApplicationInfo().loadLabel(pm));
        try {
            PackageInfo info = pm.getPackageInfo(mPackageName, 0);
            mVersionName = info.versionName;
            // versionCode is an int that is widened to long here.
            mVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the version code stays 0. The null version name is
            // then left out of the JSON, since org.json drops a key put with null.
            mVersionName = null;
        }
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("package_name", mPackageName)
                    .put("label", mLabel)
                    .put("version_name", mVersionName)
                    .put("version_code", mVersionCode);
        } catch (JSONException e) {
            return null;
        }
    }
}
