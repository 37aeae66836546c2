/*
 * Builds an HttpTransaction for each Volley request around the standard HurlStack call and leaves
 * it in HttpInstantCache under the request's identifier, where BasicNetwork later picks it up.
 * Request data is captured and cached before the call. The status code, response headers and end
 * time are added after the call returns.
 */
package io.peltadex.crash.network.implementation.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import io.peltadex.crash.entities.HttpTransaction;
import io.peltadex.crash.network.HttpMethod;
import io.peltadex.crash.network.HttpParser;
import io.peltadex.crash.utils.HttpInstantCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HurlStack extends com.android.volley.toolbox.HurlStack {

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        String url = request.getUrl();
        String httpMethod = HttpMethod.volleyMethodName(request.getMethod());
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.putAll(request.getHeaders());
        // additionalHeaders are added second, so where both maps share a name the additional value
        // wins.
        requestHeaders.putAll(additionalHeaders);

        String requestBody = "";
        if (request.getBody() != null) {
            requestBody = new String(request.getBody(), "UTF-8");
        }

        long bytesSent = HttpParser.getBytesSent(
                httpMethod, url, request.getHeaders(), requestBody);

        long startTime = System.currentTimeMillis();
        // Fields not yet known when the request starts are passed as null and filled through
        // setters once the response arrives.
        HttpTransaction transaction = new HttpTransaction(url, httpMethod, requestHeaders,
                requestBody, startTime, null, bytesSent, null,
                null, null, null, null);

        // Cached before the network call so that, if super.performRequest throws, BasicNetwork's
        // error path still finds the request-side data.
        HttpInstantCache.setTransaction(request.getIdentifier(),
                transaction);

        HttpResponse response = super.performRequest(request, additionalHeaders);

        long endTime = System.currentTimeMillis();
        int responseCode = response.getStatusLine().getStatusCode();
        Map<String, String> responseHeaders = HttpParser.httpHeaderToMap(
                response.getAllHeaders());
        // the response body is not read here, so body and received bytes stay empty
        String responseBody = "";
        long bytesReceived = 0;

        transaction.setEndTime(endTime);
        transaction.setBytesReceived(bytesReceived);
        transaction.setResponseCode(responseCode);
        transaction.setResponseHeaders(responseHeaders);
        transaction.setResponseBody(responseBody);


        // Stored again under the same identifier, so BasicNetwork's lookup sees the transaction
        // with its response fields set.
        HttpInstantCache.setTransaction(request.getIdentifier(),
                transaction);

        return response;

    }


}
