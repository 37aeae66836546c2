/*
 * Keeps Sugar ORM rows for recorded crash videos, each paired with a directory under the video
 * material dir named after the row id. create saves the row first so that an id exists, then makes
 * the directory, and removes both if a step fails after the id is assigned. clearExpired, which
 * listLive runs before listing, drops rows whose directory is missing, empty or past the expiry
 * time, and deletes their directories after leaving the class lock. A row is ready to upload once
 * its video file exists and, when it has a crash UUID, a crash id has been set; Cache repeats
 * these checks for a row rebuilt from the JSON that toJson writes.
 */
package io.peltadex.crash.entities.sugar;

import android.content.Context;
import android.text.TextUtils;

import com.orm.SugarRecord;

import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMaterial extends SugarRecord {

    private static final boolean VERBOSE = true;
    private static final String TAG = VideoMaterial.class.getSimpleName();
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private String videoFileName;
    private String crashUUID;
    private String crashId;
    private String userId;
    /**
     * Held as text in SolidConstants.TIME_FORMAT; getCreatedAt parses it again on each call.
     */
    private String createdAt;

    /**
     * Sugar ORM builds loaded rows through this no-argument constructor.
     */
    public VideoMaterial() {

    }

    public static VideoMaterial create(Context context, String userId, String createdAt,
                                       String crashUUID, String videoFileName)
            throws IOException {
        // Fails with IOException before any database write when the base video directory cannot be
        // obtained.
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) {
            throw new IOException("Failed to ensure video directory");
        }

        VideoMaterial material = null;
        try {
            // A null or empty createdAt is replaced with the current time formatted in
            // TIME_FORMAT, so every saved row has a timestamp.
            if (TextUtils.isEmpty(createdAt)) {
                Calendar calendar = GregorianCalendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
                createdAt = format.format(calendar.getTime());
            }
            material = new VideoMaterial(userId, createdAt, crashUUID,
                    videoFileName);
            // save assigns the id, and the directory below is named after that id, so the save
            // must come first.
            material.save();
            File dir = new File(videoDir, String.valueOf(material.getId()));
            // If mkdir does not create the directory, the row stays, and clearExpired later drops
            // it because its directory is missing.
            dir.mkdir();

            return material;
        } catch (Throwable t) {
            // Rollback runs only when save got as far as assigning an id; the directory goes
            // first, then the row, and the original throwable is rethrown.
            if (material != null && material.getId() != null) {
                deleteExternalStorage(context, material.getId());
                material.delete();
            }
            throw t;
        }
    }

    private VideoMaterial(String userId, String createdAt, String crashUUID,
                          String videoFileName) {
        this.userId = userId;
        this.createdAt = createdAt;
        this.crashUUID = crashUUID;
        this.videoFileName = videoFileName;
    }

    /**
     * Expires VIDEO_EXPIRE_TIME (24 hours) after createdAt. A createdAt that cannot be parsed
     * counts as expired.
     */
    public boolean isExpired() {
        Date createdAt = getCreatedAt();
        if (createdAt == null) {
            return true;
        }
        Calendar calendar = GregorianCalendar.getInstance();
        Date now = calendar.getTime();
        // The expiry point is createdAt plus VIDEO_EXPIRE_TIME milliseconds, and before() is
        // strict, so at exactly that instant the row still counts as live.
        Date expireTime = new Date(createdAt.getTime() + SolidConstants.VIDEO_EXPIRE_TIME);
        return expireTime.before(now);
    }

    /**
     * Needs the video file inside this row's directory, and when crashUUID is set it also needs
     * crashId; for example, crashUUID "a1" with no crashId stays false until setCrashId is called.
     */
    public boolean isReadyToUpload(Context context) {
        return hasVideoFile(context, getId(), videoFileName) &&
                (TextUtils.isEmpty(crashUUID) || !TextUtils.isEmpty(crashId));
    }


    public String getUserId() {
        return userId;
    }

    public String getCrashId() {
        return crashId;
    }

    public void setCrashId(String crashId) {
        this.crashId = crashId;
    }

    public String getCrashUUID() {
        return crashUUID;
    }

    /**
     * A new formatter is built per call; text that does not match yields null, which isExpired
     * treats as expired.
     */
    public Date getCreatedAt() {
        try {
            SimpleDateFormat format = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
            return format.parse(createdAt);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getVideoFileName() {
        return videoFileName;
    }


    /**
     * Returns true only when the per-material directory existed and was handed to
     * FileUtils.deleteAll, and false when the base dir is unavailable or the directory is absent.
     */
    public static boolean deleteExternalStorage(Context context, long materialId) {
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) {
            return false;
        }
        File dir = new File(videoDir, String.valueOf(materialId));
        if (dir.exists()) {
            FileUtils.deleteAll(dir);
            return true;
        }
        return false;
    }

    /**
     * Gives the path whether or not it exists; null only when the base video dir is unavailable.
     */
    public static File getExternalStorage(Context context, long materialId) {
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) {
            return null;
        }
        return new File(videoDir, String.valueOf(materialId));
    }

    /**
     * Null when the material directory is absent; otherwise a path whose file may still not exist,
     * which hasVideoFile checks.
     */
    public static File getVideoFile(Context context, long materialId, String videoFileName) {
        File parentDir = getExternalStorage(context, materialId);
        if (parentDir == null || !parentDir.exists()) {
            return null;
        }
        return new File(parentDir, videoFileName);
    }

    public static boolean hasVideoFile(Context context, long materialId, String videoFileName) {
        File video = getVideoFile(context, materialId, videoFileName);
        return video != null && video.exists();
    }

    /**
     * Clearing first means the returned list leaves out rows that clearExpired just removed.
     */
    public static List<VideoMaterial> listLive(Context context) {
        clearExpired(context);
        return listAll(VideoMaterial.class);
    }


    /**
     * Returns the removed materials, so callers can see what was dropped.
     */
    public static List<VideoMaterial> clearExpired(Context context) {
        List<VideoMaterial> expired = new ArrayList<>();

        // The class lock serializes concurrent clears over listing and row deletion; directory
        // deletion below runs after the lock is released.
        synchronized (VideoMaterial.class) {
            List<VideoMaterial> materials = listAll(VideoMaterial.class);
            List<String> expiredIds = new ArrayList<>();
            for (VideoMaterial material : materials) {
                sLogger.d("VideoMaterial " + material.getId() + " is fetched");
                File materialDir = getExternalStorage(context, material.getId());
                // A row is dropped when its directory cannot be resolved, does not exist, holds no
                // files, or has passed its expiry time.
                if (materialDir == null ||
                        !materialDir.exists() ||
                        materialDir.listFiles().length <= 0 ||
                        material.isExpired()
                        ) {
                    sLogger.d("VideoMaterial " + material.getId() + " should be removed");
                    expired.add(material);
                    expiredIds.add(String.valueOf(material.getId()));
                } else {
                    sLogger.d("VideoMaterial " + material.getId() + " is alive");
                }
            }

            String[] ids = expiredIds.toArray(new String[expiredIds.size()]);
            // One placeholder per expired id keeps all ids as bound arguments; three ids give "ID
            // in (?,?,?)".
            deleteAll(VideoMaterial.class,
                    "ID in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")",
                    ids);
        }

        for (VideoMaterial material : expired) {
            File materialDir = getExternalStorage(context, material.getId());
            if (materialDir != null && materialDir.exists()) {
                FileUtils.deleteAll(materialDir);
            }
        }

        return expired;
    }

    public static Map<String, VideoMaterial> findByCrashUUID(String... uuidArray) {
        // One placeholder per UUID, so two UUIDs give "CRASH_UUID in (?,?)".
        String query = "CRASH_UUID in (" + TextUtils.join(",", Collections.nCopies(uuidArray.length, "?")) + ")";
        List<VideoMaterial> list = find(VideoMaterial.class, query, uuidArray);
        Map<String, VideoMaterial> map = new HashMap<>();
        for (VideoMaterial material : list) {
            // Rows sharing a UUID overwrite each other in the map, leaving the last one returned
            // by the query.
            map.put(material.getCrashUUID(), material);
        }
        return map;
    }

    /**
     * Keys match those read by Cache.fromJson; org.json put with a null value leaves the key out,
     * so a missing crashId or id is simply absent and fromJson falls back to its defaults.
     */
    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("video_file_name", videoFileName);
            object.put("crash_uuid", crashUUID);
            object.put("crash_id", crashId);
            object.put("user_id", userId);
            object.put("created_at", createdAt);
            object.put("id", getId());
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Detached copy of a row rebuilt from JSON, giving the same expiry and upload checks without a
     * database lookup.
     */
    public static class Cache {
        String videoFileName;
        String crashUUID;
        String crashId;
        String userId;
        String createdAt;
        /**
         * Set to -1 by fromJson when the JSON has no id.
         */
        long id;

        public Cache(long id, String userId, String createdAt, String crashId, String crashUUID, String videoFileName) {
            this.id = id;
            this.userId = userId;
            this.crashUUID = crashUUID;
            this.crashId = crashId;
            this.createdAt = createdAt;
            this.videoFileName = videoFileName;
        }

        public boolean isExpired() {
            Date createdAt = getCreatedAt();
            if (createdAt == null) {
                return true;
            }
            Calendar calendar = GregorianCalendar.getInstance();
            Date now = calendar.getTime();
            Date expireTime = new Date(createdAt.getTime() + SolidConstants.VIDEO_EXPIRE_TIME);
            return expireTime.before(now);
        }

        public boolean isReadyToUpload(Context context) {
            // A negative id means no saved row, so no directory is looked up.
            if (id < 0) {
                return false;
            }
            return hasVideoFile(context, id, videoFileName) &&
                    (TextUtils.isEmpty(crashUUID) || !TextUtils.isEmpty(crashId));
        }

        public Date getCreatedAt() {
            try {
                SimpleDateFormat format = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
                return format.parse(createdAt);
            } catch (ParseException e) {
                return null;
            }
        }

        public String getUserId() {
            return userId;
        }

        public String getCrashId() {
            return crashId;
        }

        public String getCrashUUID() {
            return crashUUID;
        }

        public long getId() {
            return id;
        }

        public String getVideoFileName() {
            return videoFileName;
        }

        /**
         * video_file_name, user_id and created_at are required and any missing one yields null; id
         * defaults to -1, and a missing crash_uuid or crash_id becomes the empty string, which
         * TextUtils.isEmpty treats as unset.
         */
        public static Cache fromJson(JSONObject object) {
            try {
                long id = object.optLong("id", -1);
                String videoFileName = object.getString("video_file_name");
                String crashUUID = object.optString("crash_uuid");
                String crashId = object.optString("crash_id");
                String userId = object.getString("user_id");
                String createdAt = object.getString("created_at");
                return new Cache(id, userId, createdAt, crashId, crashUUID, videoFileName);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
