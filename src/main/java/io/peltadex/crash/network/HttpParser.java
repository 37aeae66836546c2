/*
 * Estimates how many bytes an HTTP/1.1 request and response take on the wire from their parts,
 * counting text as UTF-8. It also flattens Apache header arrays into a map.
 */
package io.peltadex.crash.network;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Sizes of HTTP/1.1 messages as they go over the wire: start line, header lines, the blank line
 * and the body.
 */
public class HttpParser {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static long getBytesSent(String method, String url, Map<String, String> headers, String body) {
        String path = url;
        try {
            URI uri = URI.create(url);
            path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
        } catch (IllegalArgumentException e) {
            // counted as given
        }
        // If URI.create rejected the URL, path still holds the whole URL and is counted as it
        // stands.
        long size = (method + " " + path + " HTTP/1.1\r\n").getBytes(UTF8).length;
        return size + headersSize(headers) + (body != null ? body.getBytes(UTF8).length : 0);
    }

    public static long getBytesReceived(Map<String, String> headers, long bodyLength) {
        // No status line is counted here, only the headers, the blank line and the given body
        // length.
        return headersSize(headers) + bodyLength;
    }

    private static long headersSize(Map<String, String> headers) {
        // A single Host: h header gives 9 + 2 = 11 bytes, and a null or empty map gives 2.
        long size = 2; // the blank line that ends the headers
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                size += (header.getKey() + ": " + header.getValue() + "\r\n").getBytes(UTF8).length;
            }
        }
        return size;
    }

    public static Map<String, String> httpHeaderToMap(Header[] headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            for (Header header : headers) {
                // A name that occurs twice keeps only its last value.
                map.put(header.getName(), header.getValue());
            }
        }
        return map;
    }
}
