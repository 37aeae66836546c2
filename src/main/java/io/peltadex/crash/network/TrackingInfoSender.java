/*
 * Uploads stored tracking records (crashes, videos and HTTP packets) to the server through one
 * shared instance. flush reads every stored record not already in flight and sends crashes and
 * HTTP packets as one batch call per kind, and each allowed video as its own call. Each call's
 * TrackingInfoCallback marks its record ids as in flight until the call ends. A successful
 * response deletes the records and notifies observers, and for crash batches also crash-sent
 * listeners; a failure only clears the in-flight mark, so the next flush sends the records again.
 * The in-flight id set is guarded by the instance lock, which flush and the upload methods also
 * hold.
 */
package io.peltadex.crash.network;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.api.common.Requests;
import io.peltadex.crash.entities.sugar.TrackingInfo;
import io.peltadex.crash.entities.sugar.VideoMaterial;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides upload tracking infos.
 */
public class TrackingInfoSender {
    private static final String TAG = TrackingInfoSender.class.getSimpleName();
    private static final boolean VERBOSE = true;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    /**
     * Created on the first getInstance call; later calls return it and ignore their client
     * argument.
     */
    private static TrackingInfoSender sInstance;

    public static synchronized TrackingInfoSender getInstance(SolidClient client) {
        if (sInstance == null) sInstance = new TrackingInfoSender(client);
        return sInstance;
    }

    private final SolidClient mClient;
    private final Set<Observer> mObservers;
    private final Set<OnCrashSentListener> mOnCrashSentListeners;
    /**
     * Ids of records whose upload call is still running; flush skips them so that a record is not
     * sent twice at once. This plain HashSet is guarded by the TrackingInfoSender instance lock
     * instead of a synchronized wrapper.
     */
    private final Set<Long> mOnTheFlyTrackingInfoIds;
    private final ConnectivityChangeNotifier mConnectivityNotifier;

    private TrackingInfoSender(SolidClient client) {
        mClient = client;
        mObservers = Collections.synchronizedSet(new HashSet<Observer>());
        mOnCrashSentListeners = Collections.synchronizedSet(new HashSet<OnCrashSentListener>());
        mOnTheFlyTrackingInfoIds = new HashSet<>();
        mConnectivityNotifier = ConnectivityChangeNotifier.getInstance(client.getApplication());

        // default observer
        mObservers.add(new Observer() {
            @Override
            public void onSendSuccess(TrackingInfo info, JSONObject response) {
                sLogger.d("Tracking info upload success id:" + info.getId() + ", type:" + TrackingInfo.getReadableType(info.getType()));
            }

            @Override
            public void onSendFailure(TrackingInfo info, Request request, IOException e) {
                sLogger.d("Tracking info upload failed id:" + info.getId() + ", type:" + TrackingInfo.getReadableType(info.getType()));
            }
        });
    }

    public void addObserver(Observer observer) {
        mObservers.add(observer);
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    /**
     * Copies the set under its lock and calls the observers outside it. An observer can therefore
     * add or remove observers from inside its callback without a ConcurrentModificationException
     * on the set being iterated.
     */
    private void notifyObserverSuccess(TrackingInfo info, JSONObject resp) {
        Set<Observer> set;
        synchronized (mObservers) {
            set = new HashSet<>(mObservers);
        }
        for (Observer observer : set) observer.onSendSuccess(info, resp);
    }

    private void notifyObserverFailure(TrackingInfo info, Request request, IOException e) {
        Set<Observer> set;
        synchronized (mObservers) {
            set = new HashSet<>(mObservers);
        }
        for (Observer observer : set) observer.onSendFailure(info, request, e);
    }

    public void addOnCrashSentListener(OnCrashSentListener listener) {
        mOnCrashSentListeners.add(listener);
    }

    public void removeOnCrashSentListener(OnCrashSentListener listener) {
        mOnCrashSentListeners.remove(listener);
    }

    /**
     * Uses the same copy-then-call pattern as the observer notifications, but runs once per
     * successful crash batch, not once per record.
     */
    private void notifyOnCrashSent(JSONObject jsonResp) {
        Set<OnCrashSentListener> set;
        synchronized (mOnCrashSentListeners) {
            set = new HashSet<>(mOnCrashSentListeners);
        }
        for (OnCrashSentListener listener : set) listener.onCrashSent(jsonResp);
    }

    /**
     * Holds the instance lock for the whole pass, so response callbacks cannot change the
     * in-flight ids until the calls below have registered theirs. For example, three stored
     * crashes and one HTTP packet give one bulk crash call carrying three items and one HTTP
     * packet call carrying one. Types other than 0, 1 and 2 stay stored and untouched.
     */
    public synchronized void flush() {
        sLogger.d("try flush");
        final Long[] idArray = mOnTheFlyTrackingInfoIds.toArray(new Long[mOnTheFlyTrackingInfoIds.size()]);
        final List<TrackingInfo> infoList = TrackingInfo.listAllExceptIds(idArray);
        final List<TrackingInfo> crashes = new ArrayList<>();
        final List<TrackingInfo> httpPackets = new ArrayList<>();
        for (TrackingInfo info : infoList) switch (info.getType()) {
            case 0: // crash
                crashes.add(info);
                break;
            case 1: // video
                // A video is sent only when the configuration allows any network or Wi-Fi is
                // connected; otherwise its record stays stored for a later flush.
                boolean uploadVideo = !mClient.getConfiguration().uploadVideoOnlyWifi || mConnectivityNotifier.isWifiConnected();
                if (uploadVideo) {
                    uploadVideo(info);
                }
                break;
            case 2: // http packet
                httpPackets.add(info);
                break;
            default:
                // do nothing
        }
        // The size checks keep the batch methods from being called with nothing to send.
        if (crashes.size() > 0) uploadCrashes(crashes);
        if (httpPackets.size() > 0) uploadHttpPackets(httpPackets);
        sLogger.d("try upload finished");
    }

    /**
     * Builds a single call for the batch: more than one record uses the bulk request, and exactly
     * one record uses the single-crash request.
     */
    private synchronized void uploadCrashes(List<TrackingInfo> infoList) {
        Call call = null;
        try {
            JSONArray array = new JSONArray();
            for (TrackingInfo info : infoList) array.put(info.getData());
            if (array.length() > 1) {
                call = Requests.buildBulkCrashCall(mClient.getApiKey(), array);
            } else if (array.length() == 1) {
                call = Requests.buildSingleCrashCall(mClient.getApiKey(), array.getJSONObject(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No call means the data could not be put into a request, either because of a
        // JSONException or because the list was empty. The records are then deleted instead of
        // being kept for another attempt.
        if (call == null) {
            Set<Long> ids = new HashSet<>();
            for (TrackingInfo info : infoList) ids.add(info.getId());
            TrackingInfo.deleteWithIds(ids.toArray(new Long[ids.size()]));
            return;
        }
        TrackingInfo[] infoArray = infoList.toArray(new TrackingInfo[infoList.size()]);
        // Extends the base callback so that crash-sent listeners hear about the batch after the
        // records are deleted and observers are notified.
        TrackingInfoCallback callback = new TrackingInfoCallback(infoArray) {
            @Override
            public void onResponse(JSONObject jsonResp) {
                super.onResponse(jsonResp);
                notifyOnCrashSent(jsonResp);
            }
        };
        call.enqueue(callback);
    }

    /**
     * Sends one video record. If the cache data cannot be read, has expired, or points to a
     * missing video file, nothing is sent. The record is deleted, and so is its video directory
     * when the cache gives an id.
     */
    private synchronized void uploadVideo(TrackingInfo info) {
        final VideoMaterial.Cache cache = VideoMaterial.Cache.fromJson(info.getData());
        File videoFile = null;
        if (cache != null) videoFile = VideoMaterial.getVideoFile(mClient.getApplication(), cache.getId(), cache.getVideoFileName());
        if (cache == null || cache.isExpired() || videoFile == null || !videoFile.exists()) {
            info.delete();
            if (cache != null) { // delete video files.
                File dir = VideoMaterial.getExternalStorage(mClient.getApplication(), cache.getId());
                if (dir != null && dir.exists()) FileUtils.deleteAll(dir);
            }
            return;
        }
        // On success the video directory is deleted after the base callback removes the record. On
        // failure the files stay, so the next flush can send them again.
        TrackingInfoCallback callback = new TrackingInfoCallback(info) {
            @Override
            public void onResponse(JSONObject jsonResp) {
                super.onResponse(jsonResp);

                // delete video files.
                File dir = VideoMaterial.getExternalStorage(mClient.getApplication(), cache.getId());
                if (dir != null && dir.exists()) FileUtils.deleteAll(dir);
            }
        };
        Call call = Requests.buildUploadVideoCall(mClient.getApiKey(), cache.getUserId(), cache.getCreatedAt(), videoFile, cache.getCrashId());
        call.enqueue(callback);
    }

    /**
     * Unlike crashes, HTTP packets always go in one array request, even when there is a single
     * record; a build failure deletes the records just as in uploadCrashes.
     */
    private synchronized void uploadHttpPackets(List<TrackingInfo> infoList) {
        Call call = null;
        try {
            JSONArray packetJson = new JSONArray();
            for (TrackingInfo info : infoList) packetJson.put(info.getData());
            call = Requests.buildHttpPacketCall(mClient.getApiKey(), packetJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (call == null) {
            Set<Long> ids = new HashSet<>();
            for (TrackingInfo info : infoList) ids.add(info.getId());
            TrackingInfo.deleteWithIds(ids.toArray(new Long[ids.size()]));
            return;
        }
        TrackingInfo[] infoArray = infoList.toArray(new TrackingInfo[infoList.size()]);
        TrackingInfoCallback callback = new TrackingInfoCallback(infoArray);
        call.enqueue(callback);
    }

    /**
     * Follows one upload call's records from enqueue to completion; registering their ids in the
     * constructor is what makes flush skip them while the call runs.
     */
    private class TrackingInfoCallback extends JsonCallback {
        private final List<TrackingInfo> mInfoList;
        private final Set<Long> mIds;

        public TrackingInfoCallback(TrackingInfo... infoArray) {
            mIds = new HashSet<>();
            mInfoList = Arrays.asList(infoArray);
            for (TrackingInfo info : infoArray) { // Store ids in upload
                mIds.add(info.getId());
                sLogger.d("Tracking info try upload id:" + info.getId() + ", type:" + TrackingInfo.getReadableType(info.getType()));
            }
            // Runs before the caller enqueues the call, so the ids are already in flight when any
            // response arrives. The lock is reentrant, so this also works when the caller already
            // holds it.
            synchronized (TrackingInfoSender.this) {
                mOnTheFlyTrackingInfoIds.addAll(mIds);
            }
        }

        @Override
        public void onResponse(JSONObject jsonResp) {
            // Deletes the stored records before clearing the in-flight mark, so a flush that runs
            // in between cannot pick them up and send them again.
            TrackingInfo.deleteWithIds(mIds.toArray(new Long[mIds.size()]));
            synchronized (TrackingInfoSender.this) {
                mOnTheFlyTrackingInfoIds.removeAll(mIds);
            }
            for (TrackingInfo info : mInfoList) notifyObserverSuccess(info, jsonResp);
        }

        /**
         * Keeps the stored records and only clears the in-flight mark, so the next flush sends
         * them again.
         */
        @Override
        public void onFailure(Request request, IOException e) {
            e.printStackTrace();
            synchronized (TrackingInfoSender.this) {
                mOnTheFlyTrackingInfoIds.removeAll(mIds);
            }
            for (TrackingInfo info : mInfoList) notifyObserverFailure(info, request, e);
        }
    }

    /**
     * Receives one call per record of each finished upload; a batch of three records gives three
     * calls with the same response or error.
     */
    public static interface Observer {
        public void onSendSuccess(TrackingInfo info, JSONObject response);
        public void onSendFailure(TrackingInfo info, Request request, IOException e);
    }

    /**
     * Called once per successful crash upload call with the server's JSON response, whatever the
     * batch size.
     */
    public static interface OnCrashSentListener {
        public void onCrashSent(JSONObject jsonResp);
    }
}
