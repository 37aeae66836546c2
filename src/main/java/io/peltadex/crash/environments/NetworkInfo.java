/*
 * Reads the active network and the telephony operator once, when the object is created, and gives
 * them as JSON. android.net.NetworkInfo is written out in full because this class has the same
 * simple name.
 */
package io.peltadex.crash.environments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import io.peltadex.crash.SolidClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network at one moment: whether it is connected, over Wi-Fi or mobile, the active type and
 * the operator's name.
 */
public class NetworkInfo {

    public static NetworkInfo create(SolidClient client) {
        return new NetworkInfo(client.getApplication());
    }

    private final boolean mConnected;
    private final boolean mWifi;
    private final boolean mMobile;
    private final String mType;
    private final String mOperator;

    private NetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm.getActiveNetworkInfo();
        mConnected = active != null && active.isConnected();
        // The Wi-Fi and mobile flags are true only while connected. A network that exists but is
        // not connected still gives its type name.
        mWifi = mConnected && active.getType() == ConnectivityManager.TYPE_WIFI;
        mMobile = mConnected && active.getType() == ConnectivityManager.TYPE_MOBILE;
        // With no active network the type is none and all three flags are false.
        mType = active != null ? active.getTypeName() : "none";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the operator is null, and org.json then leaves operator_name
        // out.
        mOperator = tm != null ? tm.getNetworkOperatorName() : null;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("connected", mConnected)
                    .put("wifi", mWifi)
                    .put("mobile", mMobile)
                    .put("active_type", mType)
                    .put("operator_name", mOperator);
        } catch (JSONException e) {
            return null;
        }
    }
}
