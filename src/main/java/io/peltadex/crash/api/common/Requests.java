/*
 * Builds OkHttp calls for the backend without running them; the caller executes or enqueues each
 * one. JSON calls share one client. The multipart video upload goes through a copy of that client
 * with its own read and write timeouts.
 */
package io.peltadex.crash.api.common;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.peltadex.crash.SolidConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the backend API; each body carries the app key.
 */
public class Requests {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType GIF = MediaType.parse("image/gif");

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final OkHttpClient sUploadClient;

    static {
        // The connect timeout is set before the clone, so the upload client shares it, while its
        // read and write timeouts are replaced below.
        sClient.setConnectTimeout(Defaults.DEFAULT_NETWORK_CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        sClient.setReadTimeout(Defaults.DEFAULT_NETWORK_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        sClient.setWriteTimeout(Defaults.DEFAULT_NETWORK_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        // clone returns a separate client, so changing its timeouts leaves sClient as it is.
        sUploadClient = sClient.clone();
        sUploadClient.setReadTimeout(Defaults.FILE_UPLOAD_NETWORK_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        sUploadClient.setWriteTimeout(Defaults.FILE_UPLOAD_NETWORK_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private Requests() {
    }

    /**
     * The crash's own keys go at the top level of the body, beside app_key.
     */
    public static Call buildSingleCrashCall(String apiKey, JSONObject crash) throws JSONException {
        JSONObject body = new JSONObject();
        // Copies each top-level key of the crash. app_key is put after the loop, so a crash
        // carrying its own app_key has it overwritten. For example, {"name":"x"} becomes
        // {"name":"x","app_key":key}.
        for (Iterator<String> keys = crash.keys(); keys.hasNext(); ) {
            String key = keys.next();
            body.put(key, crash.get(key));
        }
        return postJson(Resources.CRASH, body.put("app_key", apiKey));
    }

    public static Call buildBulkCrashCall(String apiKey, JSONArray crashes) throws JSONException {
        return postJson(Resources.CRASH_BULK, new JSONObject().put("app_key", apiKey).put("crashes", crashes));
    }

    public static Call buildHttpPacketCall(String apiKey, JSONArray packets) throws JSONException {
        return postJson(Resources.HTTP_PACKETS, new JSONObject().put("app_key", apiKey).put("packets", packets));
    }

    public static Call buildUploadVideoCall(String apiKey, String userId, Date createdAt, File video, String crashId) {
        // The file goes in the part named content, under its own file name and with type
        // image/gif.
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("app_key", apiKey)
                .addFormDataPart("content", video.getName(), RequestBody.create(GIF, video));
        if (userId != null) {
            builder.addFormDataPart("user_uid", userId);
        }
        if (createdAt != null) {
            builder.addFormDataPart("created_at", new SimpleDateFormat(SolidConstants.TIME_FORMAT).format(createdAt));
        }
        // A null or empty crash id sends no crash part, just as a null user or a null time sends
        // no part of its own.
        if (crashId != null && !crashId.isEmpty()) {
            builder.addFormDataPart("crash", crashId);
        }
        // Unlike the JSON calls in postJson, this one goes through sUploadClient.
        Request request = new Request.Builder().url(Defaults.getUrl(Resources.VIDEO_UPLOAD)).post(builder.build()).build();
        return sUploadClient.newCall(request);
    }

    private static Call postJson(String resource, JSONObject body) {
        // The body is the JSON text encoded as UTF-8, the charset named in the media type.
        Request request = new Request.Builder()
                .url(Defaults.getUrl(resource))
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        return sClient.newCall(request);
    }
}
