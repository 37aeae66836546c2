/*
 * Stores crash-video records as SugarRecord rows and pairs each row with a directory named after
 * its database id inside the video material directory. create saves the row first so an id exists,
 * then makes the directory, and undoes both if anything throws. After upload, updateCrashId
 * attaches the server's crash id by matching the crash UUID, and isReadyToUpload then needs both
 * that id and the GIF file. listLive runs clearExpired first, which drops rows whose directory is
 * missing or empty or whose createdAt is past the expiry window, and deletes their directories
 * after leaving the lock.
 */
package io.peltadex.crash.entities;

import android.content.Context;
import android.text.TextUtils;

import com.orm.SugarRecord;

import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;
import io.peltadex.crash.video.VideoMaterialCache;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class VideoMaterial extends SugarRecord {
    private static final String TAG           = VideoMaterial.class.getSimpleName();
    private static final boolean VERBOSE      = true;
    /**
     * Verbose logger that clearExpired uses to trace whether each record is kept or removed.
     */
    private static final DebugUtils.DebugLogger sLogger  = new DebugUtils.DebugLogger(TAG, VERBOSE);

//========= static ==========

    public synchronized static VideoMaterial updateCrashId(String crashUuid, String crashId) {
        // Only the first row with this UUID is updated; null tells the caller no video matched.
        // The method locks the class, the same lock clearExpired holds, so an update cannot
        // interleave with the sweep's listing and delete.
        List<VideoMaterial> vms = find(VideoMaterial.class, "CRASH_UUID=?", crashUuid);
        if (vms.size() == 0) return null;

        VideoMaterial vm = vms.get(0);
        vm.crashId = crashId;
        vm.save();

        return vm;
    }

    public static VideoMaterial create(Context context, String userId, String createdAt, String crashUUID) throws IOException {
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) throw new IOException("Failed to ensure video directory");

        VideoMaterial record = null;
        try {
            // A missing createdAt defaults to now, written with the same TIME_FORMAT that
            // getCreatedAt parses back for the expiry check.
            if (TextUtils.isEmpty(createdAt)) {
                Calendar calendar = GregorianCalendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
                createdAt = formatter.format(calendar.getTime());
            }
            record = new VideoMaterial(userId, createdAt, crashUUID);
            // save() assigns the id, and the directory name comes from that id, so the row must be
            // saved first.
            record.save();
            File dir = new File(videoDir, String.valueOf(record.getId()));
            // The directory stays empty until a file is written into it, and clearExpired treats
            // an empty or missing directory as a record to remove.
            dir.mkdir();
            return record;
        } catch (Throwable err) {
            // Cleanup runs only when the row was saved and has an id; the original error is then
            // rethrown.
            if (record != null && record.getId() != null) {
                deleteExternalStorage(context, record.getId());
                record.delete();
            }
            throw err;
        }
    }

    /**
     * Returns true only when the record's directory existed and was deleted; returns false when
     * the base directory is unavailable or nothing was there.
     */
    public static boolean deleteExternalStorage(Context context, long id) {
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) return false;

        File dir = new File(videoDir, String.valueOf(id));
        if (dir.exists()) {
            FileUtils.deleteAll(dir);
            return true;
        }
        return false;
    }

    /**
     * Builds the path without checking that it exists; null only when the base directory cannot be
     * obtained.
     */
    public static File getExternalStorage(Context context, long id) {
        File videoDir = FileUtils.getVideoMaterialDir(context, true);
        if (videoDir == null) return null;

        return new File(videoDir, String.valueOf(id));
    }

    public static File getVideoFile(Context context, long id) {
        File dir = getExternalStorage(context, id);
        // Returns the GIF path whenever the record directory exists, even if the GIF itself has
        // not been written yet; hasVideoFile checks for the file.
        if (dir != null && dir.exists()) return new File(dir, SolidConstants.VIDEO_MATERIAL_VIDEO_FILENAME_GIF);
        else return null;
    }

    public static boolean hasVideoFile(Context context, long id) {
        File videoFile = getVideoFile(context, id);
        return videoFile != null && videoFile.exists();
    }

    public static List<VideoMaterial> listLive(Context context) {
        // Sweeping first keeps rows that were just removed out of the returned list.
        clearExpired(context);

        return listAll(VideoMaterial.class);
    }

    public static List<VideoMaterial> clearExpired(Context context) {
        List<VideoMaterial> removed = new ArrayList<>();
        synchronized (VideoMaterial.class) {
            List<VideoMaterial> records = listAll(VideoMaterial.class);
            List<String> ids = new ArrayList<>();
            for (VideoMaterial record : records) {
                sLogger.d("VideoMaterial " + record.getId() + " is fetched");

                File dir = getExternalStorage(context, record.getId());
                // A record is removed if its directory is missing or empty or its date has passed.
                // Example: a record whose directory holds a GIF but whose createdAt is older than
                // VIDEO_EXPIRE_TIME is still removed.
                if (dir == null || !dir.exists() || dir.listFiles().length <= 0 || record.isExpired()) {
                    sLogger.d("VideoMaterial " + record.getId() + " should be removed");
                    removed.add(record);
                    ids.add(String.valueOf(record.getId()));
                } else {
                    sLogger.d("VideoMaterial " + record.getId() + " is alive");
                }
            }

            String[] idArgs = ids.toArray(new String[ids.size()]);
            // One placeholder per id, so ids 3, 7 and 9 give "ID in (?,?,?)" and the rows go in a
            // single delete.
            deleteAll(VideoMaterial.class, "ID in (" + TextUtils.join(",", Collections.nCopies(idArgs.length, "?")) + ")", idArgs);
        }

        // Files are deleted outside the lock, after their rows are already gone.
        for (VideoMaterial record : removed) {
            File dir = getExternalStorage(context, record.getId());
            if (dir == null || !dir.exists()) continue;
            FileUtils.deleteAll(dir);
        }

        return removed;
    }

//========= non-static ==========

    private String userId;
    private String videoFileName;
    private String createdAt;
    private String crashUUID;
    private String crashId;

    /**
     * Public no-argument constructor that Sugar ORM uses when it loads rows.
     */
    public VideoMaterial() {}

    /**
     * Every record made through create points at the fixed GIF file name.
     */
    private VideoMaterial(String userId, String createdAt, String crashUUID) {
        this.userId = userId;
        this.createdAt = createdAt;
        this.crashUUID = crashUUID;
        this.videoFileName = SolidConstants.VIDEO_MATERIAL_VIDEO_FILENAME_GIF;
    }

    /**
     * Expired when createdAt plus VIDEO_EXPIRE_TIME falls strictly before now; exactly equal is
     * still live.
     */
    public boolean isExpired() {
        Date createdDate = getCreatedAt();
        if (createdDate == null) {
            return true; // unparsable date counts as expired
        }

        Calendar calendar = GregorianCalendar.getInstance();
        Date currentDate = calendar.getTime();
        Date expireDate = new Date(createdDate.getTime() + SolidConstants.VIDEO_EXPIRE_TIME);

        return expireDate.before(currentDate);
    }

    public boolean isReadyToUpload(Context context) {
        // Ready when the GIF exists and either the record has no crash UUID or updateCrashId has
        // already set the server crash id.
        return hasVideoFile(context, getId()) && (TextUtils.isEmpty(this.crashUUID) || !TextUtils.isEmpty(this.crashId));
    }

    public String getUserId() {
        return userId;
    }

    public String getCrashId() {
        return crashId;
    }

    /**
     * Returns null on ParseException, and isExpired treats that null as expired.
     */
    public Date getCreatedAt() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
            return formatter.parse(this.createdAt);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Copies the id and fields into a cache; postSend sends these caches to the video service.
     */
    public VideoMaterialCache createCache() {
        return new VideoMaterialCache(getId(), this.userId, this.createdAt, this.crashId, this.crashUUID);
    }

}
