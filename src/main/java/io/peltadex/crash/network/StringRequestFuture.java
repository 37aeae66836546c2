/*
 * Returns the whole HTTP response body as a string for RequestFuture, without parsing it.
 */
package io.peltadex.crash.network;

import com.squareup.okhttp.Response;

import java.io.IOException;

public class StringRequestFuture extends RequestFuture<String> {

    @Override
    protected String parseResponse(Response response) throws IOException {
        return response.body().string();
    }

}
