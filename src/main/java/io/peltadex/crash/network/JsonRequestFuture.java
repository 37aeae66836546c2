/*
 * Parses an HTTP response body into a JSONObject for RequestFuture; a body that is not a JSON
 * object becomes an IOException carrying the body text and the parse error.
 */
package io.peltadex.crash.network;

import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestFuture extends RequestFuture<JSONObject> {

    @Override
    protected JSONObject parseResponse(Response response) throws IOException {
        String bodyStr = response.body().string();
        try {
            return new JSONObject(bodyStr);
        } catch (JSONException e) {
            String msg = "Invalid response format.";
            if (bodyStr != null) {
                msg += "'" + bodyStr + "' is not json object";
            }
            throw new IOException(msg, e);
        }
    }

}
