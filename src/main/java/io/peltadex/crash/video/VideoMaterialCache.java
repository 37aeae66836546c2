/*
 * Serializable record of one video material, passed through intents to the service and the
 * uploader. It holds the id, user, crash UUID, crash id and a creation time kept as text. It
 * decides upload readiness and parses the creation time when asked.
 */
package io.peltadex.crash.video;

import android.content.Context;
import android.text.TextUtils;

import io.peltadex.crash.SolidConstants;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoMaterialCache implements Serializable {
    private Long mId;
    private String mUserId;
    private String mCrashUUID;
    private String mCrashId;
    private String mCreatedAt;

    public VideoMaterialCache(Long id, String userId, String createdAt, String crashId, String crashUUID) {
        mId = id;
        mUserId = userId;
        mCrashId = crashId;
        mCrashUUID = crashUUID;
        mCreatedAt = createdAt;
    }

    /**
     * Readiness needs the video file, plus a crash id whenever a crash UUID is set. For example, a
     * UUID with an empty crash id gives false even when the file exists, and an empty UUID needs
     * only the file.
     */
    public boolean isReadyToUpload(Context context) {
        return io.peltadex.crash.entities.VideoMaterial.hasVideoFile(context, mId)
                && (TextUtils.isEmpty(mCrashUUID) || !TextUtils.isEmpty(mCrashId));
    }

    public Long getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getCrashId() {
        return mCrashId;
    }

    public String getCrashUUID() {
        return mCrashUUID;
    }

    /**
     * The stored text is parsed with SolidConstants.TIME_FORMAT on each call. A ParseException
     * yields null, which is then passed to the upload request as the date.
     */
    public Date getCreatedAt() {
        Date createdAt;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
            createdAt = dateFormat.parse(mCreatedAt);
        } catch (ParseException e) {
            createdAt = null;
        }
        return createdAt;
    }
}
