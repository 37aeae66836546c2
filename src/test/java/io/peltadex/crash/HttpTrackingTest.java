/*
 * Tests that HTTP transactions reach the backend from three sources: a direct HttpTracker call,
 * Volley requests run through the SDK's BasicNetwork and HurlStack, and OkHttp 2 calls passing
 * through OkHttp2Interceptor. Packets are read back from received -httppacket.json files; the
 * count noted in setUp lets each test look only at packets it caused. A live endpoint comes from
 * the solid.geolocation.url property, and a closed local port supplies failing calls.
 */
package io.peltadex.crash;

import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import io.peltadex.crash.example.SolidHost;
import io.peltadex.crash.network.HttpTracker;
import io.peltadex.crash.network.implementation.volley.BasicNetwork;
import io.peltadex.crash.network.implementation.volley.HurlStack;
import io.peltadex.crash.network.interceptor.OkHttp2Interceptor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpTrackingTest {

    private static final String KEY = "http-key";

    private Application mApp;
    private String mUrl;
    private int mPacketsBefore;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SolidHost.start(mApp, KEY, SolidConfiguration.DEFAUlT);
        // The geolocation endpoint serves here as a real URL that answers successfully.
        mUrl = System.getProperty("solid.geolocation.url");
        mPacketsBefore = packets().size();
    }

    @After
    public void tearDown() throws Exception {
        SolidHost.shutdown();
    }

    @Test
    public void aTransactionNoticedDirectlyReachesTheBackend() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/plain");
        // Start 1000 and end 1250 must arrive as a 250 difference; the status is 201 and the
        // response headers are empty.
        HttpTracker.noticeHttpTransaction(mApp, "http://app.example/items", "POST", headers, "q=1",
                1000L, 1250L, 60L, 80L, 201, new HashMap<String, String>(), "created", null);

        JSONObject packet = waitForPackets(1).get(0);
        JSONObject data = packet.getJSONObject("data");
        assertEquals("http://app.example/items", data.getString("url"));
        assertEquals("POST", data.getString("http_method"));
        assertEquals("text/plain", data.getJSONObject("request_headers").getString("Accept"));
        assertEquals("q=1", data.getString("request_body"));
        assertEquals(250, data.getLong("end_time") - data.getLong("start_time"));
        assertEquals(201, data.getInt("response_code"));
        assertEquals("created", data.getString("response_body"));
        // Packets carry the current user's identifier as user_uid.
        assertEquals(SolidClient.getUser().getIdentifier(), packet.getString("user_uid"));
    }

    @Test
    public void volleyRequestsAreRecordedWhetherTheySucceedOrFail() throws Exception {
        // NoCache makes each request hit the SDK's network, so every attempt passes through the
        // tracked stack.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(mApp, new HurlStack()));
        queue.start();
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                results.add(error);
            }
        };
        Response.Listener<String> onAnswer = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                results.add(response);
            }
        };
        queue.add(new StringRequest(mUrl, onAnswer, onError));
        SolidHost.waitFor(20000, sizeIs(results, 1));
        String closed = closedUrl();
        queue.add(new StringRequest(closed, onAnswer, onError));
        SolidHost.waitFor(20000, sizeIs(results, 2));
        // getHeaders throws before anything is sent, so this request fails with AuthFailureError
        // and leaves no packet: only two packets are expected.
        queue.add(new StringRequest(mUrl, onAnswer, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                throw new AuthFailureError("no token");
            }
        });
        SolidHost.waitFor(20000, sizeIs(results, 3));
        queue.stop();
        assertTrue(results.get(2) instanceof AuthFailureError);
        assertTrue(results.get(0).toString().contains("no location data"));

        List<JSONObject> packets = waitForPackets(2);
        JSONObject ok = byUrl(packets, mUrl);
        assertEquals("GET", ok.getString("http_method"));
        assertEquals(200, ok.getInt("response_code"));
        assertEquals(results.get(0), ok.getString("response_body"));
        // Both byte counts must be positive, and bytes received must exceed the body text alone.
        assertTrue(ok.getLong("bytes_sent") > 0 && ok.getLong("bytes_received") > results.get(0).toString().length());
        JSONObject failed = byUrl(packets, closed);
        // A failed connection is recorded with its exception under additional_params and a null
        // response code.
        assertTrue(failed.getJSONObject("additional_params").getString("error").contains("ConnectException"));
        assertTrue(failed.isNull("response_code"));
    }

    @Test
    public void okHttpCallsAreRecordedByTheInterceptor() throws Exception {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new OkHttp2Interceptor());
        String answer = client.newCall(new Request.Builder().url(mUrl).header("X-App", "1").build()).execute().body().string();
        String closed = closedUrl();
        // The call to the closed port must throw; reaching fail means something answered there.
        try {
            client.newCall(new Request.Builder().url(closed).build()).execute();
            fail("a closed port answered");
        } catch (IOException expected) {
        }
        // Delivers the upload intents queued by the interceptor.
        SolidHost.deliverServiceIntents(mApp);

        List<JSONObject> packets = waitForPackets(2);
        JSONObject ok = byUrl(packets, mUrl);
        assertEquals("1", ok.getJSONObject("request_headers").getString("X-App"));
        assertEquals(200, ok.getInt("response_code"));
        assertEquals(answer, ok.getString("response_body"));
        assertTrue(byUrl(packets, closed).getJSONObject("additional_params").getString("error").contains("ConnectException"));
    }

    private static JSONObject byUrl(List<JSONObject> packets, String url) throws Exception {
        for (JSONObject packet : packets) {
            if (packet.getJSONObject("data").getString("url").equals(url)) {
                return packet.getJSONObject("data");
            }
        }
        throw new AssertionError("no packet for " + url);
    }

    /**
     * Binds a free port and closes it at once, so the URL points at a port with no listener.
     */
    private static String closedUrl() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/gone";
        }
    }

    private static Callable<Boolean> sizeIs(final List<?> list, final int size) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() == size;
            }
        };
    }

    /**
     * Each poll delivers service intents, since uploads go through them, and waits for exactly
     * count new packets; returns only those after the count noted in setUp.
     */
    private List<JSONObject> waitForPackets(final int count) throws Exception {
        SolidHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                SolidHost.deliverServiceIntents(mApp);
                return packets().size() == mPacketsBefore + count;
            }
        });
        List<JSONObject> all = packets();
        return all.subList(mPacketsBefore, all.size());
    }

    /**
     * Every packet the backend received, in order.
     */
    private static List<JSONObject> packets() throws Exception {
        // Each file holds a packets array; entries are flattened in file order, then array order.
        List<JSONObject> packets = new ArrayList<>();
        for (File file : SolidHost.received("-httppacket.json")) {
            JSONArray array = SolidHost.readJson(file).getJSONArray("packets");
            for (int i = 0; i < array.length(); i++) {
                packets.add(array.getJSONObject(i));
            }
        }
        return packets;
    }
}
