/*
 * Holds one HTTP exchange and turns it into the JSON shape sent to the backend. The constructor
 * fixes the request side. The end time, received size, response code, response headers, response
 * body and extra parameters also have setters, so they can be filled in after construction. toJson
 * names twelve keys in snake_case.
 */
package io.peltadex.crash.entities;

import io.peltadex.crash.utils.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request and its response as the app made it; times are epoch milliseconds.
 */
public class HttpTransaction {
    private String url;
    private String httpMethod;
    private Map<String, String> requestHeaders;
    private String requestBody;
    /**
     * These fields are boxed so that each number can be null, as the maps and strings can.
     */
    private Long startTime;
    private Long endTime;
    private Long bytesSent;
    private Long bytesReceived;
    private Integer responseCode;
    private Map<String, String> responseHeaders;
    private String responseBody;
    private Map<String, String> additionalParams;

    /**
     * The maps are stored by reference, not copied, so any later change the caller makes through
     * them also shows up in toJson.
     */
    public HttpTransaction(String url, String httpMethod, Map<String, String> requestHeaders,
                           String requestBody, Long startTime, Long endTime, Long bytesSent,
                           Long bytesReceived, Integer responseCode,
                           Map<String, String> responseHeaders, String responseBody,
                           Map<String, String> additionalParams) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.responseCode = responseCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.additionalParams = additionalParams;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /**
     * Start and end times are epoch milliseconds, so their difference is the duration; for
     * example, 1000 and 1250 make 250 ms.
     */
    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getBytesSent() {
        return bytesSent;
    }

    public Long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(Long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(Map<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    public JSONObject toJson() {
        try {
            // Each map is turned into a JSON object with mapToJson only when it is present, and
            // every value goes through wrapNull before put.
            return new JSONObject()
                    .put("url", JsonUtils.wrapNull(url))
                    .put("http_method", JsonUtils.wrapNull(httpMethod))
                    .put("request_headers", JsonUtils.wrapNull(requestHeaders != null ? JsonUtils.mapToJson(requestHeaders) : null))
                    .put("request_body", JsonUtils.wrapNull(requestBody))
                    .put("start_time", JsonUtils.wrapNull(startTime))
                    .put("end_time", JsonUtils.wrapNull(endTime))
                    .put("bytes_sent", JsonUtils.wrapNull(bytesSent))
                    .put("bytes_received", JsonUtils.wrapNull(bytesReceived))
                    .put("response_code", JsonUtils.wrapNull(responseCode))
                    .put("response_headers", JsonUtils.wrapNull(responseHeaders != null ? JsonUtils.mapToJson(responseHeaders) : null))
                    .put("response_body", JsonUtils.wrapNull(responseBody))
                    .put("additional_params", JsonUtils.wrapNull(additionalParams != null ? JsonUtils.mapToJson(additionalParams) : null));
        } catch (JSONException e) {
            // A JSONException from put ends here in null, so the caller gets null rather than an
            // exception.
            return null;
        }
    }
}
