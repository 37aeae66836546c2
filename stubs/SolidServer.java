/*
 * Stand-in for the crash backend and the geolocation service, which can't be had here: a small
 * HTTP server on 127.0.0.1 for the SDK's tests and example. Plain JDK; run it as
 *   java stubs/SolidServer.java PORT DIR
 * POST /api/v1/crashes/, /api/v1/crashes/bulk_create/, /api/v1/httppackets/ (JSON) and
 * /api/v1/videos/upload/ (multipart) need app_key; each stored item gets the next number and each
 * body is written under DIR. GET /json/ answers with the caller's address and no location.
 * One line is logged a request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SolidServer {

    private static File sDir;
    private static int sNextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        sDir = new File(args[1]);
        sDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SolidServer::handle);
        server.start();
        System.out.println("SolidServer listening on 127.0.0.1:" + port + ", storing in " + sDir);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        try {
            if (exchange.getRequestMethod().equals("GET") && path.equals("/json/")) {
                answer = "{\"status\":\"fail\",\"message\":\"no location data for this address\",\"query\":"
                        + quote(exchange.getRemoteAddress().getAddress().getHostAddress()) + "}";
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                answer = "{\"success\":false,\"error\":\"method not allowed\"}";
            } else if (path.equals("/api/v1/videos/upload/")) {
                answer = video(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = json(path, body);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"success\":false,\"error\":" + quote(e.getMessage()) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + " " + answer);
    }

    private static String json(String path, byte[] body) throws IOException {
        Object parsed = new Parser(new String(body, StandardCharsets.UTF_8)).value();
        if (!(parsed instanceof Map) || ((Map<?, ?>) parsed).get("app_key") == null) {
            throw new IllegalArgumentException("app_key is missing");
        }
        Map<?, ?> request = (Map<?, ?>) parsed;
        switch (path) {
            case "/api/v1/crashes/":
                return "{\"success\":true,\"obj\":" + store("crash", request, body) + "}";
            case "/api/v1/crashes/bulk_create/":
                return "{\"success\":true,\"objs\":" + storeAll("crash", (List<?>) request.get("crashes"), body) + "}";
            case "/api/v1/httppackets/":
                return "{\"success\":true,\"objs\":" + storeAll("httppacket", (List<?>) request.get("packets"), body) + "}";
            default:
                throw new IllegalArgumentException("no such resource: " + path);
        }
    }

    private static String storeAll(String kind, List<?> items, byte[] body) throws IOException {
        if (items == null) {
            throw new IllegalArgumentException("no items");
        }
        List<String> stored = new ArrayList<>();
        for (Object item : items) {
            stored.add(store(kind, (Map<?, ?>) item, body));
            body = null; // the whole body is written once, under the first number
        }
        return "[" + String.join(",", stored) + "]";
    }

    /**
     * Numbers one item, writes the body under DIR and answers with its id and its data's uuid, if
     * it has one.
     */
    private static String store(String kind, Map<?, ?> item, byte[] body) throws IOException {
        int id = sNextId++;
        if (body != null) {
            save(id + "-" + kind + ".json", body);
        }
        Object data = item.get("data");
        Object uuid = data instanceof Map ? ((Map<?, ?>) data).get("uuid") : null;
        return "{\"id\":" + id + (uuid == null ? "" : ",\"data\":{\"uuid\":" + quote(uuid.toString()) + "}") + "}";
    }

    private static String video(String contentType, byte[] body) throws IOException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("not multipart");
        }
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] value = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            parts.put(name, value);
            start = next;
        }
        if (parts.get("app_key") == null || parts.get("content") == null) {
            throw new IllegalArgumentException("app_key or content is missing");
        }
        int id = sNextId++;
        save(id + "-video.gif", parts.get("content"));
        byte[] crash = parts.get("crash");
        return "{\"success\":true,\"obj\":{\"id\":" + id + ",\"size\":" + parts.get("content").length
                + ",\"crash\":" + (crash == null ? "null" : quote(new String(crash, StandardCharsets.UTF_8))) + "}}";
    }

    /**
     * Written whole under a temporary name first, so a reader never sees half a body.
     */
    private static void save(String name, byte[] data) throws IOException {
        File temporary = new File(sDir, name + ".part");
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), new File(sDir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Reads JSON into maps, lists, strings, numbers (as text), booleans and null.
     */
    private static class Parser {
        private final String mText;
        private int mAt;

        Parser(String text) {
            mText = text;
        }

        Object value() {
            skip();
            if (mAt >= mText.length()) {
                throw new IllegalArgumentException("body is not JSON");
            }
            char c = mText.charAt(mAt);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mAt++;
                skip();
                if (mText.charAt(mAt) == '}') {
                    mAt++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (mText.charAt(mAt++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                mAt++;
                skip();
                if (mText.charAt(mAt) == ']') {
                    mAt++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (mText.charAt(mAt++) == ',');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = mAt;
            while (mAt < mText.length() && ",]} \n\r\t".indexOf(mText.charAt(mAt)) < 0) {
                mAt++;
            }
            String word = mText.substring(start, mAt);
            return word.equals("null") ? null : word;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = mText.charAt(mAt++)) != '"') {
                if (c == '\\') {
                    c = mText.charAt(mAt++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(mText.substring(mAt, mAt + 4), 16);
                        mAt += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private void expect(char c) {
            if (mText.charAt(mAt++) != c) {
                throw new IllegalArgumentException("body is not JSON");
            }
        }

        private void skip() {
            while (mAt < mText.length() && Character.isWhitespace(mText.charAt(mAt))) {
                mAt++;
            }
        }
    }
}
