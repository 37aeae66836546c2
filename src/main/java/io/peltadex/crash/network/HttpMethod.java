/*
 * Turns a Volley request method code into its upper-case HTTP method name. Seven codes are matched
 * one by one, and every other code, GET included, reaches the default, so the result is never
 * null.
 */
package io.peltadex.crash.network;

import com.android.volley.Request;

public class HttpMethod {

    /**
     * The name of a Volley Request.Method code; DEPRECATED_GET_OR_POST and unknown codes give
     * "GET".
     */
    public static String volleyMethodName(int method) {
        switch (method) {
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }
}
