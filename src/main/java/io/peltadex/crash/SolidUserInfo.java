/*
 * Gives the user that reports are filed under. It either wraps an identifier the app supplies, or
 * reads a random UUID kept in private preferences, creating that UUID on first use. toJSONObject
 * turns either kind into an object with one key.
 */
package io.peltadex.crash;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user that reports are filed under: the app's own user set with SolidClient.setUser, or an
 * anonymous one whose identifier is made once per install.
 */
public class SolidUserInfo {

    private static final String PREFERENCES = "io.peltadex.crash.user";
    private static final String KEY_ANONYMOUS_ID = "anonymous_id";

    /**
     * Synchronized on the class, so two threads asking at once on a fresh install cannot each make
     * and store a different UUID. commit writes the new value before the method returns.
     */
    public static synchronized SolidUserInfo getAnonymous(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String identifier = preferences.getString(KEY_ANONYMOUS_ID, null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ANONYMOUS_ID, identifier).commit();
        }
        return new SolidUserInfo(identifier);
    }

    public String identifier;

    public SolidUserInfo(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * A null identifier gives an empty object, since org.json drops a key that is put with null.
     */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("identifier", identifier);
        } catch (JSONException e) {
            return null;
        }
    }
}
