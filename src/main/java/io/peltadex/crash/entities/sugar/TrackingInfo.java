/*
 * Stores items waiting for upload as rows through Sugar ORM, each row holding a type code and its
 * JSON as text. push saves a new row. listAllExceptIds and deleteWithIds build an ID list with one
 * bound placeholder per id, so a caller can read the rows it is not already handling and remove
 * rows by id.
 */
package io.peltadex.crash.entities.sugar;

import android.text.TextUtils;

import com.orm.SugarRecord;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something waiting for upload: a crash (type 0), a video (1) or an HTTP packet (2), with its
 * JSON.
 */
public class TrackingInfo extends SugarRecord {

    private int type;
    private String data;

    /**
     * Sugar creates the records it reads from the table through this empty constructor.
     */
    public TrackingInfo() {
    }

    private TrackingInfo(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public static TrackingInfo push(int type, JSONObject data) {
        TrackingInfo info = new TrackingInfo(type, data.toString());
        info.save();
        return info;
    }

    /**
     * Every record but those with the given ids, oldest first.
     */
    public static List<TrackingInfo> listAllExceptIds(Long... ids) {
        // Rows are ordered by ID ascending, the order they were saved in. With ids 4 and 9 the
        // clause reads ID not in (?,?), with the arguments "4" and "9".
        return find(TrackingInfo.class, "ID not in (" + placeholders(ids.length) + ")", toStrings(ids), null, "ID", null);
    }

    public static void deleteWithIds(Long... ids) {
        deleteAll(TrackingInfo.class, "ID in (" + placeholders(ids.length) + ")", toStrings(ids));
    }

    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] toStrings(Long[] ids) {
        String[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            strings[i] = String.valueOf(ids[i]);
        }
        return strings;
    }

    public static String getReadableType(int type) {
        switch (type) {
            case 0:
                return "crash";
            case 1:
                return "video";
            case 2:
                return "http packet";
            default:
                return "unknown";
        }
    }

    public int getType() {
        return type;
    }

    /**
     * The text is parsed anew on each call, giving a fresh object, or null when it is not valid
     * JSON.
     */
    public JSONObject getData() {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
