/*
 * Queues video materials by id and uploads each one's video file through Requests.uploadVideo.
 * push adds or replaces an entry, and flushVideos starts an upload for each queued entry that is
 * not already in flight. The JSON callback settles the outcome: success drops the entry, deletes
 * its storage directory and notifies the listener. Failure only clears the in-flight mark, so a
 * later flush retries. All map and set changes happen while holding the uploader's monitor.
 */
package io.peltadex.crash.video;

import com.squareup.okhttp.Request;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.api.common.Requests;
import io.peltadex.crash.network.JsonCallback;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VideoUploader {
    private static final String TAG = VideoUploader.class.getSimpleName();
    private static final boolean VERBOSE = true;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private final SolidClient mClient;
    /**
     * This is the upload queue, keyed by material id. Pushing an id that is already queued
     * replaces the stored cache.
     */
    private final Map<Long, VideoMaterialCache> mUploadableItems;
    /**
     * Holds the ids whose request is pending, so repeated flushes do not start a second upload for
     * the same material.
     */
    private final Set<Long> mOnTheFlyMaterialIds;
    private final OnVideoUploadedListener mListener;

    public VideoUploader(SolidClient client, OnVideoUploadedListener listener) {
        mClient = client;
        mListener = listener;
        mUploadableItems = new HashMap<>();
        mOnTheFlyMaterialIds = new HashSet<>();
    }

    public synchronized void push(VideoMaterialCache cache) {
        mUploadableItems.put(cache.getId(), cache);
    }

    public synchronized void flushVideos() {
        sLogger.d("try flush videos");
        if (mUploadableItems.size() > 0) {
            // Iterating over a copy matters because uploadVideo may remove entries from the map
            // during the loop.
            for (VideoMaterialCache cache : new ArrayList<>(mUploadableItems.values())) {
                if (!mOnTheFlyMaterialIds.contains(cache.getId())) {
                    uploadVideo(mClient, cache);
                }
            }
        } else {
            sLogger.d("nothing to flush");
        }
    }

    private synchronized void uploadVideo(final SolidClient client, final VideoMaterialCache cache) {
        sLogger.d("try upload : " + cache.getId());
        File videoFile = io.peltadex.crash.entities.VideoMaterial.getVideoFile(client.getApplication(), cache.getId());
        // A material whose video file is absent cannot be uploaded, so it is dropped from the
        // queue for good rather than retried.
        if (videoFile == null || !videoFile.exists()) {
            mUploadableItems.remove(cache.getId());
            return;
        }

        // The in-flight mark is set before the request is issued, and each callback clears it.
        mOnTheFlyMaterialIds.add(cache.getId());

        JsonCallback listener = new JsonCallback() {
            @Override
            public void onResponse(JSONObject jsonResp) {
                sLogger.d("upload success : " + cache.getId());
                // The callback locks the uploader so its changes exclude push and flushVideos,
                // which hold the same monitor. After a success the entry is removed from both
                // collections, so no later flush touches it.
                synchronized (VideoUploader.this) {
                    mUploadableItems.remove(cache.getId());
                    mOnTheFlyMaterialIds.remove(cache.getId());
                }
                File dir = io.peltadex.crash.entities.VideoMaterial.getExternalStorage(client.getApplication(), cache.getId());
                if (dir != null && dir.exists()) {
                    FileUtils.deleteAll(dir);
                }
                if (mListener != null) {
                    mListener.onVideoUploaded(cache);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                sLogger.d("upload failed : " + cache.getId());
                // Only the in-flight mark is cleared. The entry stays queued, so the next
                // flushVideos call uploads it again.
                synchronized (VideoUploader.this) {
                    mOnTheFlyMaterialIds.remove(cache.getId());
                }
            }
        };
        // The date comes from getCreatedAt and may be null when the stored time failed to parse.
        Requests.uploadVideo(client.getApiKey(), cache.getUserId(), cache.getCreatedAt(), videoFile, cache.getCrashId(), listener);
    }

    public interface OnVideoUploadedListener {
        void onVideoUploaded(VideoMaterialCache cache);
    }

}
