/*
 * Completes and reports the HTTP transactions that HurlStack caches in HttpInstantCache under each
 * request's identifier. performRequest delegates to Volley's BasicNetwork. On success,
 * interceptHttpTransaction pops the cached transaction, adds the decoded body and the received
 * byte count, and hands it to HttpTracker. On a VolleyError, the transaction is popped, given an
 * "error" additional param, stored back, and then popped again for reporting with no response,
 * after which the error is rethrown. HurlStack must therefore have stored the transaction before
 * these pops run.
 */
package io.peltadex.crash.network.implementation.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;

import io.peltadex.crash.entities.HttpTransaction;
import io.peltadex.crash.network.HttpParser;
import io.peltadex.crash.network.HttpTracker;
import io.peltadex.crash.utils.HttpInstantCache;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BasicNetwork extends com.android.volley.toolbox.BasicNetwork {

    private final Context mContext;

    public BasicNetwork(Context context, HttpStack httpStack) {
        super(httpStack);
        mContext = context;
    }

    public BasicNetwork(Context context, HttpStack httpStack, ByteArrayPool pool) {
        super(httpStack, pool);
        mContext = context;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        try {
            NetworkResponse response = super.performRequest(request);
            interceptHttpTransaction(request, response);
            return response;
        } catch (VolleyError e) {
            // A null message falls back to the class name for a TimeoutError, so a timeout with no
            // message reports "com.android.volley.TimeoutError"; other classes report "Unknown".
            String reason = e.getMessage();
            if (reason == null) {
                String errName = e.getClass().getName();

                if (errName.equals("com.android.volley.TimeoutError")
                        || errName.equals("java.lang.RuntimeException")) {
                    reason = errName;
                } else {
                    reason = "Unknown";
                }
            }

            HttpTransaction transaction = HttpInstantCache.popTransaction(request.getIdentifier());
            // There is none when the request failed before the stack cached it, e.g. in getHeaders.
            if (transaction != null) {
                Map<String, String> additionalParams = new HashMap<>();
                additionalParams.put("error", reason);
                transaction.setAdditionalParams(additionalParams);
                // Stored back because interceptHttpTransaction looks the transaction up by the
                // same identifier and pops it again.
                HttpInstantCache.setTransaction(request.getIdentifier(), transaction);

                // A null response skips the body and byte fields, so the error transaction keeps
                // whatever HurlStack recorded, including the status and headers when the stack
                // itself returned before the error was raised.
                interceptHttpTransaction(request, null);
            }


            throw e;
        }

    }

    private void interceptHttpTransaction(Request<?> request,
                                          NetworkResponse response) {
        final String DEFAULT_ENCODING = "UTF-8";

        HttpTransaction transaction =
                HttpInstantCache.popTransaction(request.getIdentifier());


        if (response != null) {
            String responseBody;
            try {
                // Volley keeps the body as raw bytes, and they are decoded as UTF-8 whatever
                // charset the response declares.
                responseBody = new String(response.data, DEFAULT_ENCODING);
            } catch (UnsupportedEncodingException e) {
                responseBody = "";
            }

            transaction.setResponseBody(responseBody);
            // Received bytes come from the headers and the length of the raw body bytes.
            transaction.setBytesReceived(HttpParser.getBytesReceived(response.headers,
                    response.data.length));
        }

        HttpTracker.noticeHttpTransaction(mContext, transaction);
    }

}
