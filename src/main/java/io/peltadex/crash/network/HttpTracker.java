/*
 * Records one HTTP exchange and hands it to SolidBackgroundService as an HttpPacket. The values
 * are packed into a new HttpTransaction and stamped with two things: the identifier of the current
 * user, and the request start time formatted with SolidConstants.TIME_FORMAT. The packet is pushed
 * before the debug log line is written, so nothing that goes wrong while logging can stop the
 * push.
 */
package io.peltadex.crash.network;

import android.content.Context;
import android.util.Log;

import io.peltadex.crash.SolidBackgroundService;
import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.entities.HttpPacket;
import io.peltadex.crash.entities.HttpTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class HttpTracker {
    /**
     * Unpacks the transaction into its fields and forwards them to the field-by-field overload,
     * which builds a fresh HttpTransaction from them.
     */
    public static void noticeHttpTransaction(Context appContext, HttpTransaction httpTransaction) {
        noticeHttpTransaction(
                appContext,
                httpTransaction.getUrl(),
                httpTransaction.getHttpMethod(),
                httpTransaction.getRequestHeaders(),
                httpTransaction.getRequestBody(),
                httpTransaction.getStartTime(),
                httpTransaction.getEndTime(),
                httpTransaction.getBytesSent(),
                httpTransaction.getBytesReceived(),
                httpTransaction.getResponseCode(),
                httpTransaction.getResponseHeaders(),
                httpTransaction.getResponseBody(),
                httpTransaction.getAdditionalParams()
        );
    }

    public static void noticeHttpTransaction(
            final Context appContext,
            final String url,
            final String httpMethod,
            final Map<String, String> requestHeaders,
            final String requestBody,
            final Long startTime,
            final Long endTime,
            final Long bytesSent,
            final Long bytesReceived,
            final Integer responseCode,
            final Map<String, String> responseHeaders,
            final String responseBody,
            final Map<String, String> additionalParams
    ) {
        writeHttpPacket(appContext, url, httpMethod, requestHeaders, requestBody, startTime, endTime, bytesSent, bytesReceived, responseCode, responseHeaders, responseBody, additionalParams);

        // Calling toString on a null header map throws NullPointerException. The catch then logs
        // only the request fields, and String.valueOf turns a null request map into the text null.
        try {
            Log.d("HttpTracker", String.format("Url: %s\nHttpMethod: %s\nRequestHeaders: %s\nRequestBody: %s\nStartTime: %d\nEndTime: %d\nBytesSent: %d\nBytesReceived: %d\nResponseCode: %d\nResponseHeaders: %s\nResponseBody: %s\n", url, httpMethod, requestHeaders.toString(), requestBody, startTime, endTime, bytesSent, bytesReceived, responseCode, responseHeaders.toString(), responseBody));
        } catch (NullPointerException e) {
            Log.d("HttpTracker", String.format("Url: %s\nHttpMethod: %s\nRequestHeaders: %s\nRequestBody: %s\nStartTime: %d", url, httpMethod, String.valueOf(requestHeaders), requestBody, startTime));
        }
    }

    private static void writeHttpPacket(
            final Context appContext,
            final String url,
            final String httpMethod,
            final Map<String, String> requestHeaders,
            final String requestBody,
            final Long startTime,
            final Long endTime,
            final Long bytesSent,
            final Long bytesReceived,
            final Integer responseCode,
            final Map<String, String> responseHeaders,
            final String responseBody,
            final Map<String, String> additionalParams
    ) {
        HttpTransaction transaction = new HttpTransaction(url, httpMethod, requestHeaders, requestBody, startTime, endTime, bytesSent, bytesReceived, responseCode, responseHeaders, responseBody, additionalParams);
        // startTime must be non-null, because unboxing a null Long for new Date throws
        // NullPointerException before anything is pushed.
        final String packetCreatedAt = new SimpleDateFormat(SolidConstants.TIME_FORMAT).format(new Date(startTime));
        // The packet carries the identifier of whichever user SolidClient holds at the moment of
        // the call.
        HttpPacket httpPacket = new HttpPacket(transaction, SolidClient.getUser().getIdentifier(), packetCreatedAt);

        SolidBackgroundService.remotePushHttpPacket(appContext, httpPacket);
    }

}
