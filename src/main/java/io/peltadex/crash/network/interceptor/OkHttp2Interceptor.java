/*
 * Records each OkHttp 2 call in HttpTracker from inside an interceptor, without any shared cache.
 * Request data is captured before chain.proceed, and the whole transaction is reported in one call
 * once either the response or the failure is known. A failure is reported and the IOException
 * rethrown, so the caller still sees it.
 */
package io.peltadex.crash.network.interceptor;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.network.HttpParser;
import io.peltadex.crash.network.HttpTracker;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;

public final class OkHttp2Interceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Records each transaction through HttpTracker, as the Volley BasicNetwork does: a failed one
     * with an "error" additional param. The response body is read from a copy, so the app still
     * gets all of it.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        // The body is written into a separate Buffer so it can be read as text; with no body the
        // buffer stays empty and body becomes an empty string.
        Buffer requestBody = new Buffer();
        if (request.body() != null) {
            request.body().writeTo(requestBody);
        }
        String body = requestBody.readString(UTF8);
        Map<String, String> requestHeaders = toMap(request.headers());
        long bytesSent = HttpParser.getBytesSent(request.method(), request.urlString(), requestHeaders, body);
        long startTime = System.currentTimeMillis();

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Map<String, String> additionalParams = new HashMap<>();
            additionalParams.put("error", String.valueOf(e));
            HttpTracker.noticeHttpTransaction(SolidClient.getInstance().getApplication(), request.urlString(), request.method(),
                    requestHeaders, body, startTime, System.currentTimeMillis(), bytesSent, null, null, null, null, additionalParams);
            throw e;
        }

        BufferedSource source = response.body().source();
        // Asks the source to buffer the full body, so the clone read below holds all of it rather
        // than only what has arrived so far; the whole body is therefore held in memory.
        source.request(Long.MAX_VALUE);
        String responseBody = source.buffer().clone().readString(UTF8);
        Map<String, String> responseHeaders = toMap(response.headers());
        // Received bytes are derived from the response headers and the length of the decoded body
        // string.
        HttpTracker.noticeHttpTransaction(SolidClient.getInstance().getApplication(), request.urlString(), request.method(),
                requestHeaders, body, startTime, System.currentTimeMillis(), bytesSent,
                HttpParser.getBytesReceived(responseHeaders, responseBody.length()), response.code(),
                responseHeaders, responseBody, null);
        return response;
    }

    /**
     * A header name that appears more than once keeps only the single value that Headers.get
     * returns for it.
     */
    private static Map<String, String> toMap(Headers headers) {
        Map<String, String> map = new HashMap<>();
        for (String name : headers.names()) {
            map.put(name, headers.get(name));
        }
        return map;
    }

}
