package io.peltadex.crash.network;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the backend's answer to onResponse(JSONObject) when it is JSON with "success": true;
 * any other answer reaches onFailure.
 */
public abstract class JsonCallback implements Callback {

    public abstract void onResponse(JSONObject jsonResp);

    @Override
    public void onResponse(Response response) throws IOException {
        String body = response.body().string();
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // not JSON
        }
        if (response.isSuccessful() && json != null && json.optBoolean("success")) {
            onResponse(json);
        } else {
            onFailure(response.request(), new IOException("Request failed (" + response.code() + "): " + body));
        }
    }
}
