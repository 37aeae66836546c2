/*
 * Posts crash reports to the crash API, either one report or a batch, on the calling thread or
 * through an AsyncTask. The create overloads choose SINGLE for one JSONObject and BULK for a list
 * copied into a JSONArray. _sendSync builds a body holding app_key plus the report, reads the JSON
 * reply and, when it reports success, maps each report's uuid to the server id through
 * MovieUploader.setReportId. On any failure it hands the data back to ReportCollector to be
 * written to disk, then rethrows. AsyncSenderTask runs the same call in the background and passes
 * the outcome to an optional ResultListener.
 */
package io.peltadex.crash.report;

import android.os.AsyncTask;
import android.util.Log;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.network.HttpURLConnectionFactory;
import io.peltadex.crash.video.MovieUploader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {

    public static final String TAG = ReportSender.class.getSimpleName();
    public static final boolean VERBOSE = true;

    /**
     * Callbacks arrive from AsyncSenderTask.onPostExecute, on the main thread.
     */
    public interface ResultListener {
        void onReportSuccess(JSONObject response);
        void onReportFailure(Throwable throwable);
    }
    public static ReportSender create(SolidClient client, ReportableItem item, String apiKey) throws JSONException {
        return create(client, item.getData(), apiKey);
    }
    public static ReportSender create(SolidClient client, JSONObject item, String apiKey) {
        return new ReportSender(client, item, apiKey);
    }
    /**
     * The array is a separate container holding the same objects, so collect clearing its list
     * afterwards leaves this sender's data intact.
     */
    public static ReportSender create(SolidClient client, List<JSONObject> items, String apiKey) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return new ReportSender(client, array, apiKey);
    }

    private enum Type {
        SINGLE,
        BULK,
    }
    private SolidClient mClient;
    /**
     * A JSONObject when mType is SINGLE and a JSONArray when it is BULK; the two constructors
     * always set them together.
     */
    private Object      mData;
    private Type        mType;
    private String      mApiKey;
    private ReportSender(SolidClient client, JSONObject item, String apiKey) {
        mClient     = client;
        mData       = item;
        mType       = Type.SINGLE;
        mApiKey     = apiKey;
    }
    private ReportSender(SolidClient client, JSONArray items, String apiKey) {
        mClient     = client;
        mData       = items;
        mType       = Type.BULK;
        mApiKey     = apiKey;
    }
    public AsyncSenderTask sendAsync() {
        return sendAsync(null);
    }
    public AsyncSenderTask sendAsync(ResultListener listener) {
        AsyncSenderTask task = new AsyncSenderTask(mClient, mData, mType, mApiKey, listener);
        task.execute();
        return task;
    }
    /**
     * Blocks on the network on the calling thread and returns the parsed server reply.
     */
    public JSONObject sendSync() throws IOException, JSONException {
        return _sendSync(mClient, mData, mType, mApiKey);
    }
    private static JSONObject _sendSync(SolidClient client, Object data, Type type, String apiKey) throws IOException, JSONException {
        HttpURLConnection conn = null;
        try {
            // The path follows data's runtime class and the body shape follows type; the
            // constructors keep the two in step.
            String apiPath = (data instanceof JSONObject) ? "https://crash-api.example:18050/v1.0/crashes/"
                    : "https://crash-api.example:18050/v1.0/crashes/bulk_create/";
            conn = HttpURLConnectionFactory.create(client, apiPath, HttpURLConnectionFactory.Method.POST);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
            JSONObject obj = new JSONObject();
            obj.put("app_key", apiKey);
            // Each top-level key of the report is copied beside app_key, e.g. a ReportableItem's
            // {data, user_uid, created_at, uuid} becomes {app_key, data, user_uid, created_at,
            // uuid}.
            if (type == Type.SINGLE) {
                JSONObject crash = (JSONObject)data;
                Iterator<String> iter = crash.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    obj.put(key, crash.get(key));
                }
            } else if (type == Type.BULK) {
                JSONArray crashes = (JSONArray)data;
                obj.put("crashes", crashes);
            } else {
                return null;
            }

            bw.write(obj.toString());
            bw.flush();

            // For an HTTP error status getInputStream throws, which leads to the catch block and
            // the report being kept.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();

            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }

            conn.disconnect();

            // The body's lines are concatenated without separators before parsing.
            JSONObject response = new JSONObject(sb.toString());
            // A reply without success true is returned unchanged and the report is not kept on
            // disk.
            if (response.optBoolean("success")) {
                if (type == Type.SINGLE) {
                    if (response.optJSONObject("obj") != null) {
                        JSONObject crash = (JSONObject) data;
                        MovieUploader.setReportId(client, crash.getString("uuid"), response.getJSONObject("obj").getString("id"));
                    }
                } else if (type == Type.BULK) {
                    if (response.optJSONArray("objs") != null) {
                        JSONArray crashes = (JSONArray) data;
                        JSONArray responseObjs = response.getJSONArray("objs");
                        // Pairs crash i with objs entry i, so ids are matched by position; an objs
                        // entry missing for some index throws a JSONException into the catch
                        // block.
                        for (int i = 0; i < crashes.length(); ++i) {
                            JSONObject crash = crashes.getJSONObject(i);
                            MovieUploader.setReportId(client, crash.getString("uuid"), responseObjs.getJSONObject(i).getString("id"));
                        }
                    }
                }
            }
            return response;
        } catch (Throwable fatality) {
            Log.e(TAG, "Failed to send report. " + fatality.getMessage());

            StringWriter sw = new StringWriter();
            fatality.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.e(TAG, exceptionAsString);

            // keep the report on disk so it can be resent later
            try {
                // When the collector was never created, the report is only logged as not kept.
                ReportCollector collector = ReportCollector.getInstance(client);
                // Matches a data object whose class is JSONObject itself, choosing the
                // single-report save overload.
                if (data.getClass().isAssignableFrom(JSONObject.class)) {
                    collector.saveReport((JSONObject)data);
                } else if (data.getClass().isAssignableFrom(JSONArray.class)) {
                    collector.saveReport((JSONArray)data);
                }
            } catch (ReportCollector.CollectorInitializeError e) {
                Log.e(TAG, "Failed to keep report. " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Failed to keep report. " + e.getMessage());
            }
            // Rethrown after the data is kept, so sendSync callers and AsyncSenderTask still see
            // the failure.
            throw fatality;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Carries either the reply or the failure from doInBackground to onPostExecute.
     */
    private static class Result {
        public static Result create(JSONObject response) {
            Result result = new Result();
            result.success = true;
            result.response = response;
            return result;
        }
        public static Result create(Throwable t) {
            Result result = new Result();
            result.success = false;
            result.throwable = t;
            return result;
        }
        boolean     success;
        JSONObject  response;
        Throwable   throwable;
    }
    public static class AsyncSenderTask extends AsyncTask<Void, Void, Result> {
        private SolidClient         mClient;
        private ResultListener      mListener;
        private Object              mItem;
        private String              mApiKey;
        private Type                mType;
        public AsyncSenderTask(SolidClient client, Object item, Type type, String apiKey, ResultListener listener) {
            mClient     = client;
            mType       = type;
            mListener   = listener;
            mItem       = item;
            mApiKey     = apiKey;
        }
        @Override
        protected Result doInBackground(Void... params) {
            Result result;
            // Catching here turns any failure into a Result, so it reaches the listener instead of
            // ending the background thread.
            try {
                result = Result.create(_sendSync(mClient, mItem, mType, mApiKey));
            } catch (Throwable throwable) {
                result = Result.create(throwable);
            }
            return result;
        }
        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result.success) {
                if (mListener != null) {
                    mListener.onReportSuccess(result.response);
                }
            } else {
                if (mListener != null) {
                    mListener.onReportFailure(result.throwable);
                }
            }
        }
    }
}
