/*
 * Sends queued crash reports to the server and links the returned crash ids to stored video
 * records. flushAll takes the pending reports through CrashReport.popAll and hands them to a new
 * sender. buildCall serializes the reports and picks a single-crash or bulk request, depending on
 * how many serialized. After a successful response, postSend reads each returned crash's id and
 * uuid, stores the id on the matching VideoMaterial and starts SolidVideoService with caches for
 * those records. On failure the reports are written back with saveInTx.
 */
package io.peltadex.crash.network;

import android.app.Application;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.api.common.Requests;
import io.peltadex.crash.entities.CrashReport;
import io.peltadex.crash.entities.VideoMaterial;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.video.SolidVideoService;
import io.peltadex.crash.video.VideoMaterialCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashSender {
    private static final String TAG           = CrashSender.class.getSimpleName();
    private static final boolean VERBOSE      = true;
    private static final DebugUtils.DebugLogger sLogger  = new DebugUtils.DebugLogger(TAG, VERBOSE);

    public static void flushAll(SolidClient client) {
        flushAll(client, null);
    }

    /**
     * When no reports are queued, the callback gets onFailure with a null request; the
     * one-argument overload passes no callback, so that result is dropped.
     */
    public static void flushAll(SolidClient client, JsonCallback callback) {
        sLogger.d("try flush");
        List<CrashReport> items = CrashReport.popAll();
        if (items.size() == 0) {
            sLogger.d("nothing to flush");
            if (callback != null) callback.onFailure(null, new IOException("Nothing to send"));
            return;
        }

        CrashSender sender = new CrashSender(client, items);
        sender.sendAsync(callback);
    }

    private SolidClient mClient;
    /**
     * The sender keeps its own list, so later changes to the caller's list do not change what is
     * sent or saved back.
     */
    private List<CrashReport> mItems = new ArrayList<>();

    public CrashSender(SolidClient client, List<CrashReport> items) {
        mClient = client;
        mItems.addAll(items);
    }

    public void sendAsync(final JsonCallback callback) {
        Call call = buildCall(mItems, mClient.getApiKey());

        // buildCall returns null when no report serialized or JSON assembly failed.
        if (call == null) {
            sLogger.d("nothing to flush");
            if (callback != null) callback.onFailure(null, new IOException("Failed to build send request"));
            return;
        }

        call.enqueue(new JsonCallback() {
            @Override
            public void onResponse(JSONObject jsonResp) {
                for (CrashReport crashReport : mItems) {
                    sLogger.d("send success:" + crashReport.getId());
                }
                // postSend runs before the caller's callback, so crash ids are already stored on
                // the video records when onResponse reaches the caller.
                postSend(mClient, jsonResp);
                for (CrashReport crashReport : mItems) {
                    sLogger.d("done post send:" + crashReport.getId());
                }
                if (callback != null) callback.onResponse(jsonResp);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                for (CrashReport crashReport : mItems) {
                    sLogger.d("send failure:" + crashReport.getId());
                }
                if (callback != null) callback.onFailure(request, e);
                // The caller is notified first, then the whole batch is saved again, including any
                // reports that failed to serialize.
                CrashReport.saveInTx(mItems);
            }
        });
    }

    /**
     * Blocking variant. It returns null when there is nothing to send, and also for an
     * unsuccessful response after saving the reports back. Errors thrown by execute or by JSON
     * parsing propagate to the caller.
     */
    public JSONObject sendSync() throws IOException, JSONException, InterruptedException, ExecutionException {
        Call call = buildCall(mItems, mClient.getApiKey());
        if (call == null) return null;

        Response resp = call.execute();
        PostResponse postResp = new PostResponse(resp);
        if (postResp.success()) {
            JSONObject jsonResp = postResp.json();
            postSend(mClient, jsonResp);
            return jsonResp;
        } else {
            CrashReport.saveInTx(mItems);
            return null;
        }
    }

    /**
     * Accepts either a single "obj" or an array "objs". Example:
     * {"obj":{"id":"42","data":{"uuid":"u1"}}} calls updateCrashId("u1","42"), and that record's
     * cache is queued.
     */
    private static void postSend(SolidClient client, JSONObject resObj) {
        try {
            ArrayList<VideoMaterialCache> caches = new ArrayList<>();
            if (resObj.optJSONObject("obj") != null) {
                JSONObject crashObj = resObj.getJSONObject("obj");
                String crashId = crashObj.getString("id");
                String crashUUID = crashObj.getJSONObject("data").getString("uuid");

                VideoMaterial vm = VideoMaterial.updateCrashId(crashUUID, crashId);
                if (vm != null) {
                    caches.add(vm.createCache());
                } else {
                    sLogger.d("Failed to find report video:" + crashUUID);
                }
            } else if (resObj.optJSONArray("objs") != null) {
                JSONArray crashArray = resObj.optJSONArray("objs");
                for (int i = 0; i < crashArray.length(); i++) {
                    JSONObject crashObj = crashArray.getJSONObject(i);
                    String crashId = crashObj.getString("id");
                    String crashUUID = crashObj.getJSONObject("data").getString("uuid");

                    VideoMaterial vm = VideoMaterial.updateCrashId(crashUUID, crashId);
                    if (vm != null) {
                        caches.add(vm.createCache());
                    } else {
                        sLogger.d("Failed to find report video:" + crashUUID);
                    }
                }
            }

            // The service is started only when at least one record matched, with one intent
            // carrying every cache.
            if (caches.size() > 0) {
                Application app = client.getApplication();
                app.startService(SolidVideoService.createVideoCacheUpdateIntent(app, caches));
            }
        } catch (JSONException e) {
            // unexpected message body
        }
    }

    /**
     * Reports whose toJson returns null are skipped, so the request shape follows the serialized
     * count. For example, three reports with one failing give a bulk call of two, while two
     * reports with one failing give a single call.
     */
    private static Call buildCall(List<CrashReport> data, String apiKey) {
        JSONArray crashes = new JSONArray();

        for (CrashReport crashReport : data) {
            JSONObject crashJson = crashReport.toJson();
            if (crashJson != null) {
                crashes.put(crashJson);
                sLogger.d("try send crash:" + crashReport.getId());
            } else {
                sLogger.d("failed to serialize crash:" + crashReport.getId());
            }
        }

        int crashesLength = crashes.length();
        try {
            if (crashesLength == 1) {
                JSONObject crash = crashes.getJSONObject(0);
                return Requests.buildSingleCrashCall(apiKey, crash);
            } else if (crashesLength > 1) {
                return Requests.buildBulkCrashCall(apiKey, crashes);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
